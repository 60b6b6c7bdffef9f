/*
 * Shows and edits the settings of one heater, taken from the DeviceInfo in the fragment arguments.
 * On view creation it fetches the device config from AppApi and binds the first entry into the
 * layout. It keeps copies of the values the click handlers need: tempSet, the min/max alarm range,
 * EID and deviceConfig. The handlers pass these to sub-screens hosted by AppFragmentActivity.
 * Their replies come back through onActivityResult, which updates those fields and the views and
 * then calls refreshConfig to upload them, with isRefreshing blocking a second upload while one is
 * running.
 */
package com.fx.fish.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceDetailFragment.Companion.DEVICE_TYPE_KEY
import com.fx.fish.fragment.DeviceDetailFragment.Companion.USER_DEVICE_ID_KEY
import com.fx.fish.fragment.DeviceHomeFragment.Companion.DEVICE_CONFIG_DATA_KEY
import com.fx.fish.fragment.DeviceHomeFragment.Companion.DEVICE_DATA_KEY
import com.fx.fish.fragment.DeviceHomeFragment.Companion.DEVICE_USER_ID_KEY
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import java.io.Serializable

class HeaterFragment : BaseFragment(), BackCallback {
    /**
     * Set to true when the upload subscribes and back to false when it ends with either a result
     * or an error; while true, refreshConfig returns at once, so that call is dropped and not
     * queued.
     */
    private var isRefreshing = false
    /**
     * Stays null until bindData gets a non-empty list, so screens opened before then receive null
     * config data.
     */
    private var deviceConfig: DeviceConfig? = null
    private var EID: String? = null
    /**
     * Request codes tell onActivityResult which sub-screen replied; the timer list screen opened
     * from timeSetView uses TEMP_ECOLOGY_REQUEST_KEY.
     */
    private val TEMP_SET_REQUEST_KEY = 100//设置温度
    private val TEMP_ALARM_REQUEST_KEY = 200//温度报警
    private val TEMP_ECOLOGY_REQUEST_KEY = 300 // 生态设置
    private val DEVICE_DETAIL_REQUEST_ID = 103 // 设备详情
    /**
     * String forms of the alarm bounds sent by refreshConfig; bindData fills them from the
     * resolved min/max, and the alarm screen's reply overwrites them.
     */
    private var outputMinTemp: String? = null//三个属性上传参数
    private var outputMaxTemp: String? = null
    private var tempSet = 0
    /**
     * Alarm range as whole degrees; a zero or missing bound is replaced by a
     * TemperatureAlarmFragment constant wherever these are set.
     */
    var min = 0
    var max = 0
    private var confirmSwitchDevice = true
    private var confirmSwitchTime = false
    /**
     * Read on first access, and arguments!! throws if the fragment has no arguments; the value is
     * only Serializable, so every use casts it to DeviceInfo after onViewCreated has checked the
     * type.
     */
    private val deviceInfo by lazy { arguments!!.getSerializable(DEVICE_DATA_KEY) }
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.heater_layout, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text =
            "设备详情"
        // Listeners are attached before the config loads; each one reads the cached fields only
        // when clicked, so it passes whatever has loaded by then.
        injectView()
        // initdata and refreshConfig both use userEquipmentId!!, so the screen closes here when
        // the argument is not a DeviceInfo or has no id.
        if (deviceInfo is DeviceInfo) {
            if ((deviceInfo as DeviceInfo).userEquipmentId.isNullOrEmpty()) {
                activity!!.finish()
                return
            }
            initdata()
        } else {
            activity!!.finish()
        }

    }


    /**
     * Loads the config once as a Single; a network error shows a toast and closes the screen, and
     * a result that does not report success shows its message and closes. Binding is skipped when
     * the activity is gone or finishing.
     */
    private fun initdata() {
        AppApi
            .getUserEquipmentConfig((deviceInfo as DeviceInfo).userEquipmentId!!)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                this.showLoading(false)
            }
            .doAfterTerminate {
                this.hideLoading()
            }
            .subscribe(BiConsumer { result, error ->
                if (error != null) {
                    error.printStackTrace()
                    ToastUtil.show("加载配置失败")
                    activity?.finish()
                } else if (activity != null && !activity!!.isFinishing) {
                    if (result.success()) {
                        bindData(result.data?.dataInfo)
                    } else {
                        ToastUtil.show(result.message)
                        activity!!.finish()
                    }
                }
            })
    }

    /**
     * Every handler follows the same pattern: build a Bundle, then send an Intent to
     * AppFragmentActivity that names the target fragment class under FRAGMENT_NAME and carries the
     * Bundle under FRAGMENT_BUNDLE.
     */
    private fun injectView() {
        view!!.findViewById<LinearLayout>(R.id.timeSetView)
            .setOnClickListener {
                //定时任务
                val bundle = Bundle().apply {
                    putString(DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
                    // timeSetList is cast to Serializable?, so it is null when no config has been
                    // loaded.
                    putSerializable(
                        DEVICE_CONFIG_DATA_KEY,
                        deviceConfig?.timeSetList as Serializable?
                    )
                    putString(
                        SwitchControlListFragment.DEVICE_TYPE,
                        SwitchControlListFragment.HEATER
                    )
                    putInt("min", min)
                    putInt("max", max)
                }
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, SwitchControlListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                // A RESULT_OK reply to this code turns the timer switch on and uploads with
                // needFinish set to true.
                startActivityForResult(intent, TEMP_ECOLOGY_REQUEST_KEY)
            }

        view!!.findViewById<LinearLayout>(R.id.tempConfigView)
            .setOnClickListener {
                //温度报警配置。
                val bundle = Bundle().apply {
                    putString(DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
                    putInt("tempSet", tempSet)
                    putSerializable(DEVICE_CONFIG_DATA_KEY, deviceConfig)
                }
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, TemperatureAlarmFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivityForResult(intent, TEMP_ALARM_REQUEST_KEY)
            }

        view!!.findViewById<TextView>(R.id.warnCountView)
            .setOnClickListener {
                val bundle = Bundle().apply {
                    // Opened with startActivity because no reply is read; EID is still null if the
                    // config has not loaded.
                    putString("source_id_key", EID)
                    putInt("type_key", -1)
                }
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, MessageListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivity(intent)
            }

        view!!.findViewById<TextView>(R.id.currentTempBigView)
            .setOnClickListener {
                val bundle = Bundle().apply {
                    putString(DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
                    putInt("min", min)
                    putInt("max", max)
                    putSerializable(DEVICE_CONFIG_DATA_KEY, deviceConfig)
                }
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, TemperatureSetFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivityForResult(intent, TEMP_SET_REQUEST_KEY)
            }

        view!!.findViewById<TextView>(R.id.productName)
            .setOnClickListener {
                val bundle = Bundle().apply {
                    putString(
                        USER_DEVICE_ID_KEY,
                        (deviceInfo as DeviceInfo).userEquipmentId
                    )
                    // Same type id 1 that refreshConfig sends as equitpmenttypeid.
                    putInt(DEVICE_TYPE_KEY, 1)
                    putSerializable("deviceConfig", deviceConfig)
                }
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceDetailFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                startActivityForResult(intent, DEVICE_DETAIL_REQUEST_ID)
            }

        view!!.findViewById<SwitchCompat>(R.id.timeSwitch).apply {
            // A click listener is used instead of a checked-change listener, so when bindData or
            // onActivityResult sets isChecked in code, no upload starts. A user click toggles the
            // switch before this listener runs, so refreshConfig reads the new state.
            setOnClickListener {
                refreshConfig(false)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindData(data: List<DeviceConfig>?) {
        // A null or empty list leaves the views and every cached field unchanged; only the first
        // entry is used.
        if (!data.isNullOrEmpty()) {
            val config = data[0]
            this.EID = config.EID
            tempSet = config.tempSet.intValue()
            deviceConfig = config
            val info = deviceInfo as DeviceInfo
            view!!.findViewById<TextView>(R.id.productName).text = info.name
            view!!.findViewById<TextView>(R.id.currentTempBigView).text = "$tempSet℃"
            // Writes "0" into the cached config so the label shows 0℃ and not the text null.
            if (config.currentTemp == null) {
                config.currentTemp = "0"
            }
            // The exact string "未设置" selects the plain label; any other value is shown inside the
            // longer label.
            if (config.currentTimeTemp == "未设置") {
                view!!.findViewById<TextView>(R.id.currentTimeTemp).text = "生态模式"
            } else {
                view!!.findViewById<TextView>(R.id.currentTimeTemp).text =
                    "生态模式（当前设置温度${config.currentTimeTemp}℃）"
            }
            view!!.findViewById<TextView>(R.id.currentTempView).text =
                "缸内温度:${config.currentTemp}℃"
            view!!.findViewById<TextView>(R.id.indoorTempView).text =
                "室温:${config.indoorTemp}℃"
            view!!.findViewById<TextView>(R.id.deviceStatusView).text =
                if (config.isOpenWarm == 1) "已开启" else "已关闭"
            view!!.findViewById<TextView>(R.id.warnCountView).text =
                if (config.msgCount == 0) "故障报警"
                else "故障报警(${config.msgCount})"
            confirmSwitchTime = true
            confirmSwitchDevice = true
            view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked =
                config.isOpenTimeSet == 1
            // Example: warnMinTemp null gives intValue 0, so min becomes LOW_MIN_TEMP; warnMaxTemp
            // "30" gives max 30.
            min = config.warnMinTemp.intValue()
            if (min == 0)
                min = TemperatureAlarmFragment.LOW_MIN_TEMP
            max = config.warnMaxTemp.intValue()
            if (max == 0)
                max = TemperatureAlarmFragment.HIGH_MIN_TEMP
            // Because these come from the resolved min/max, the next refreshConfig uploads the
            // fallback bounds even when the server had none.
            outputMinTemp = "$min"
            outputMaxTemp = "$max"
            view!!.findViewById<TextView>(R.id.tempConfigValueView)
                .text = "$min℃ - $max℃"
        }
    }

    /**
     * Null or empty gives 0; other text is parsed as a Double and truncated, so "25.9" gives 25;
     * text that is not a number throws NumberFormatException.
     */
    private fun String?.intValue(): Int {
        return if (this.isNullOrEmpty()) 0
        else this!!.toDouble().toInt()
    }

    /**
     * Uploads the switch state as isOpenTimeSet ("1" or "0"), the cached alarm strings and
     * tempSet. When needFinish is true it always shows a toast and reloads. Otherwise it shows a
     * toast only while the activity is alive and reloads only when an error occurred.
     */
    private fun refreshConfig(needFinish: Boolean) {
        if (isRefreshing) return
        val isOpenWarm: String = if (view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked)
            "1" else "0"

        AppApi.updateEquipmentConfig(
            userEquipmentID = (deviceInfo as DeviceInfo).userEquipmentId!!,
            isOpenTimeSet = isOpenWarm,
            outputMinTemp = outputMinTemp,
            outputMaxTemp = outputMaxTemp,
            tempset = tempSet,
            equitpmenttypeid = 1
        )
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // The flag is raised only when the Single subscribes, not when refreshConfig is
                // entered.
                this.isRefreshing = true
                showLoading(false)
                ToastUtil.show("正在保存配置")
            }
            .subscribe(BiConsumer { result, error ->
                error?.printStackTrace()
                // The flag is cleared in both the success and the error path, so a failed upload
                // does not block later ones.
                isRefreshing = false
                hideLoading()
                when {
                    needFinish -> {
                        // On error, result is null, so the fallback text is shown.
                        ToastUtil.show(result?.message ?: "保存失败")
                        initdata()
                    }
                    activity != null && !activity!!.isFinishing -> {
                        ToastUtil.show(result?.message ?: "保存失败")
                        if (error != null) initdata() // shows the saved config again
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == TEMP_SET_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // A reply without the extra sets tempSet to 0. The timer switch is then unchecked, so
            // the upload below sends isOpenTimeSet "0" along with the new tempSet.
            tempSet = data?.getIntExtra(TemperatureSetFragment.RESULT_KEY, 0) ?: 0
            view!!.findViewById<TextView>(R.id.currentTempBigView).text =
                "$tempSet℃"
            view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked = false
            deviceConfig?.tempSet = "$tempSet"
            refreshConfig(false)
        } else if (requestCode == TEMP_ALARM_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // These strings are stored even when deviceConfig is null, but the view update and
                // upload below run only when a config exists.
                outputMaxTemp = data.getStringExtra(TemperatureAlarmFragment.MAX_RESULT_KEY)
                outputMinTemp = data.getStringExtra(TemperatureAlarmFragment.MIN_RESULT_KEY)
                deviceConfig?.let {
                    it.warnMinTemp = outputMinTemp
                    it.warnMaxTemp = outputMaxTemp
                    // Same zero-to-default fallback as in bindData; outputMinTemp and
                    // outputMaxTemp keep the raw strings that were returned.
                    min = it.warnMinTemp.intValue()
                    if (min == 0)
                        min = TemperatureAlarmFragment.LOW_MIN_TEMP
                    max = it.warnMaxTemp.intValue()
                    if (max == 0)
                        max = TemperatureAlarmFragment.HIGH_MIN_TEMP

                    view!!.findViewById<TextView>(R.id.tempConfigValueView)
                        .text = "$min℃ - $max℃"
                    refreshConfig(false)
                }
            }
        } else if (requestCode == DEVICE_DETAIL_REQUEST_ID) {
            when {
                // RESULT_OK from the detail screen closes this screen. The status-change code only
                // updates the cached isOpenWarm and its label, with no upload.
                resultCode == Activity.RESULT_OK ->
                    activity!!.finish()
                resultCode == DeviceDetailFragment.DEVICE_STATUS_CHANGE_RESULT_CODE &&
                        data != null -> {
                    val isOpenWarm =
                        if (data.getBooleanExtra(DeviceDetailFragment.DEVICE_STATUS_KEY, false))
                            1 else 0
                    deviceConfig?.isOpenWarm = isOpenWarm
                    view!!.findViewById<TextView>(R.id.deviceStatusView).text =
                        if (isOpenWarm == 1) "已开启" else "已关闭"
                }
            }
        } else if (requestCode == TEMP_ECOLOGY_REQUEST_KEY && resultCode == Activity.RESULT_OK) {
            // The switch is checked so the upload sends isOpenTimeSet "1"; needFinish true then
            // reloads the config from the server.
            view!!.findViewById<SwitchCompat>(R.id.timeSwitch).isChecked = true
            refreshConfig(true)
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
