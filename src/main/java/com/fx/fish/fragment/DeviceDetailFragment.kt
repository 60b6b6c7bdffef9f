/*
 * Shows one user device's details with an on/off switch and entry points for deletion, renaming
 * and Wi-Fi reconfiguration. Fragment arguments supply the device config, type and user-device id;
 * onViewCreated closes the host activity if any of these is missing, otherwise it seeds the switch
 * and wires the listeners. Each onResume refetches the equipment info, and bindData fills the text
 * views and stores deviceDetail, which the Wi-Fi button needs before it acts. Toggling the switch
 * detaches its listener, sends the new state, and reattaches the listener after the request ends;
 * a failure flips the switch back, while a success reports the state to the caller through the
 * activity result.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.example.shop.utils.LogUtil
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceDetail
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers

class DeviceDetailFragment:BaseFragment() {
    /**
     * Every use casts this to DeviceConfig, so the argument stored under "deviceConfig" must be of
     * that type.
     */
    internal val deviceConfig by lazy { arguments?.getSerializable("deviceConfig") }

    /**
     * getInt yields 0 for a missing key, so this is null only when there are no arguments; 0
     * matches none of the type constants, so bindData then adds no type-specific lines.
     */
    private val deviceType:Int? by lazy { arguments?.getInt(DEVICE_TYPE_KEY) }

    private val userEquipmentId:String? by lazy { arguments?.getString(USER_DEVICE_ID_KEY) }

    companion object {
        val DEVICE_ID_KEY = "device_id_key"
        val USER_DEVICE_ID_KEY = "user_device_id_key"
        val DEVICE_TYPE_KEY = "device_type_key"
        /**
         * The caller receives the new switch state as a boolean under this key, with result code
         * 120.
         */
        val DEVICE_STATUS_KEY="device_status_key"
        val DEVICE_STATUS_CHANGE_RESULT_CODE = 120
    }

    /**
     * Compared with deviceType in bindData to choose which run-time lines appear and whether
     * productLiner is shown.
     */
    private val HEATER_TYPE = 1
    private val PUMP_TYPE = 2
    private val LAMP_TYPE = 3

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_detail_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadData later calls id!!, so an empty or null id must stop here before any request is
        // made.
        if (deviceConfig == null || (deviceConfig as DeviceConfig).id.isNullOrEmpty() || userEquipmentId == null) {
            activity!!.finish()
            return
        }
        this.view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).apply {
            // A value of 1 means on. The state is set before setSwitchListener runs, so this
            // initial check fires no update request.
            isChecked = (deviceConfig as DeviceConfig).isOpenWarm == 1
        }
        setSwitchListener()
        this.view!!.findViewById<TextView>(R.id.deleteDeviceBtn).setOnClickListener(DeleteDeviceClickListener(this))
        this.view!!.findViewById<LinearLayout>(R.id.resetDeviceName).setOnClickListener(RenameDeviceClickListener(this))
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume makes a rename or Wi-Fi change made on another screen show up
        // on return.
        loadData()
    }

    private fun loadData() {
        // singleOrError turns anything other than exactly one emission into the error branch; the
        // callback receives either a result or a Throwable, never both.
        AppApi.getUserEquipmentInfo((deviceConfig as DeviceConfig).id!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false)}
                .subscribe { result: BaseResult<DataInfo<DeviceDetail>>?, e: Throwable? ->
                    hideLoading()
                    if (e == null) {
                        if (activity != null && activity!!.isFinishing.not()) {
                            // An unsuccessful response only logs and leaves the previously bound
                            // data on screen.
                            if (result!!.success() && result.data != null) {
                                bindData(result.data!!.dataInfo)
                            }
                            LogUtil.d(this.javaClass.simpleName, result.toString())
                        }
                    } else {
                        e.printStackTrace()
                    }
                }
    }

    /**
     * Stays null until the first successful bindData; until then the Wi-Fi button ignores clicks.
     */
    internal var deviceDetail: DeviceDetail? = null
    /**
     * Called at setup and again after each switch request finishes, because switchDeviceStatus
     * removes the check listener while its request runs.
     */
    internal fun setSwitchListener() {
        view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(DeviceSwitchChangeListener(this))
        view!!.findViewById<TextView>(R.id.deviceSwitchWifi).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                if (deviceDetail == null) return
                val info = DeviceInfo()
                val bundle = Bundle()
                info.userEquipmentId = (deviceConfig as DeviceConfig).id
                info.id = deviceDetail!!.equipmentId
                bundle.putSerializable(DeviceConnectionFragment.INFO, info)
                bundle.putBoolean(DeviceConnectionFragment.RESET, true)
                // If this constant were -1, the Wi-Fi screen would be started without a result
                // being expected.
                val requestCode = BaseFragment.DEFAULT_REQUEST_CODE
                val intent = Intent(context, AppFragmentActivity::class.java)
                // AppFragmentActivity is given the fragment class name and its bundle; RESET marks
                // this as a reconfiguration of an existing device.
                intent.putExtra(BaseConstant.FRAGMENT_NAME, WifiConnectionFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                if (requestCode != -1) {
                    startActivityForResult(intent, requestCode)
                } else {
                    startActivity(intent)
                }
            }

        })
    }

    internal fun switchDeviceStatus(on: Boolean) {
        // The listener is attached again once the request terminates
        view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(null)
        // Uses the same "1" meaning on as the isOpenWarm check in onViewCreated.
        val state = if (on) "1" else "0"
        // Only the user device id, the state and the device type carry values; the remaining
        // arguments are passed as null or -1.
        AppApi.updateEquipmentConfig(userEquipmentId!!, state, null, null, null,
                null, null, -1, deviceType!!, -1, -1, -1, -1, -1, null, null)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { if (activity != null && activity!!.isFinishing.not()) setSwitchListener() }
                .subscribe { result: BaseResult<Any>?, e: Throwable? ->
                    hideLoading()
                    if (e == null) {
                        if (activity != null && activity!!.isFinishing.not()) {
                            ToastUtil.show(result!!.message)
                            if (result.success()) {
                                val intent = Intent()
                                intent.putExtra(DEVICE_STATUS_KEY,on)
                                // Only a successful change is reported; a failure leaves any
                                // earlier result in place.
                                activity!!.setResult(DEVICE_STATUS_CHANGE_RESULT_CODE,intent)
                            } else {
                                view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).apply {
                                    // Restores the switch to its state before the tap, because the
                                    // server rejected the change.
                                    isChecked = !isChecked
                                }
                            }
                        }
                    } else {
                        e.printStackTrace()
                        if (activity != null && activity!!.isFinishing.not()) {
                            view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).apply {
                                isChecked = !isChecked
                            }
                        }
                    }
                }
    }

    /**
     * Only the first element of the list is shown and stored; a null or empty list changes
     * nothing.
     */
    private fun bindData(dataInfoList: MutableList<DeviceDetail>?) {
        if (dataInfoList != null && dataInfoList.isNullOrEmpty().not()) {
            deviceDetail = dataInfoList[0]
            view!!.findViewById<TextView>(R.id.deviceNameView).text =  "设备名称：${deviceDetail!!.name}"
            // The title view belongs to the host activity's layout, so it is found through the
            // window's decor view, not this fragment's view.
            activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text =  deviceDetail!!.name
            val infoBuilder = StringBuilder()
            // Each field falls back to a placeholder text when it is null or empty.
            infoBuilder.append("型号：${if (TextUtils.isEmpty(deviceDetail!!.code)) "暂无" else deviceDetail!!.code}\n")
            infoBuilder.append("功率：${if (TextUtils.isEmpty(deviceDetail!!.power)) "暂无" else deviceDetail!!.power}\n")
            infoBuilder.append("尺寸：${if (TextUtils.isEmpty(deviceDetail!!.size)) "暂无" else deviceDetail!!.size}\n")
            // Example: for deviceType 2 the start-time and total-time lines are added and
            // productLiner's visibility stays as it was; type 1 hides it with INVISIBLE, which
            // keeps its space, and type 3 shows it.
            if (deviceType == HEATER_TYPE) {
                infoBuilder.append("总共运行时间：${if (TextUtils.isEmpty(deviceDetail!!.runSumTime)) "暂无" else deviceDetail!!.runSumTime}\n")
                view!!.findViewById<LinearLayout>(R.id.productLiner).visibility = View.INVISIBLE
            } else if (deviceType == PUMP_TYPE) {
                infoBuilder.append("运行起始时间：${if (TextUtils.isEmpty(deviceDetail!!.runStartTime)) "暂无" else deviceDetail!!.runStartTime}\n")
                infoBuilder.append("总共运行时间：${if (TextUtils.isEmpty(deviceDetail!!.runSumTime)) "暂无" else deviceDetail!!.runSumTime}\n")
            } else if (deviceType == LAMP_TYPE) {
                infoBuilder.append("运行起始时间：${if (TextUtils.isEmpty(deviceDetail!!.runStartTime)) "暂无" else deviceDetail!!.runStartTime}\n")
                infoBuilder.append("总共运行时间：${if (TextUtils.isEmpty(deviceDetail!!.runSumTime)) "暂无" else deviceDetail!!.runSumTime}\n")
                view!!.findViewById<LinearLayout>(R.id.productLiner).visibility = View.VISIBLE
            }
            infoBuilder.append("mac地址：${if (TextUtils.isEmpty(deviceDetail!!.macAddress)) "暂无" else deviceDetail!!.macAddress}\n")
            infoBuilder.append("设备版本号：${if (TextUtils.isEmpty(deviceDetail!!.ver)) "暂无" else deviceDetail!!.ver}\n")
            infoBuilder.append("WIFI版本号：${if (TextUtils.isEmpty(deviceDetail!!.wifiver)) "暂无" else deviceDetail!!.wifiver}\n")
            // The Wi-Fi name goes in its own view and is not part of the multi-line detail text.
            view!!.findViewById<TextView>(R.id.wifiName).text =  "Wi-Fi网络：${if (TextUtils.isEmpty(deviceDetail!!.wifiName)) "暂无" else deviceDetail!!.wifiName}"
            view!!.findViewById<TextView>(R.id.detailInfoTextView).text =  infoBuilder.toString()

        }
    }
}
