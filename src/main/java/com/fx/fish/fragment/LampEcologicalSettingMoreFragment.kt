/*
 * Shows a grid of lighting time-configuration templates loaded from AppApi. It lets the user
 * either apply a template to the current device or open the lamp configuration screen.
 * onViewCreated sets up the host navigation bar, connects the grid to the adapter and then starts
 * loading. Tapping a template of type 1 runs two requests in order: addCurTimeConfigModel attaches
 * the template to the device, and only if that succeeds does settingCurEcologicalSettingData
 * switch the device to timed mode and close the activity. Other types, and the right navigation
 * button, open LampConfigFragment instead.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.LampEcologicalSettingMoreAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class LampEcologicalSettingMoreFragment : BaseFragment() {

    var mAdapter: LampEcologicalSettingMoreAdapter? = null
    /**
     * Read from the fragment arguments on first use; later code casts it to DeviceInfo, so the
     * arguments must hold that type under this key.
     */
    private val deviceInfo by lazy { arguments.getSerializable("deviceInfo") }
    /**
     * Not read in this fragment; it is passed on unchanged to LampConfigFragment.
     */
    private val deviceConfig by lazy { arguments.getSerializable("deviceConfig") }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_ecological_setting_more_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // These views belong to the hosting activity's layout, not to this fragment's view, so
        // they are looked up through the window's decor view.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "照明设备"
        activity!!.window.decorView.findViewById<TextView>(R.id.navRightText).text = "自定义"
        activity!!.window.decorView.findViewById<TextView>(R.id.navRightText).visibility = View.VISIBLE
        mAdapter = LampEcologicalSettingMoreAdapter(activity!!)
        this.view!!.findViewById<GridView>(R.id.mGridView).adapter = mAdapter
        // The empty view also shows before loading finishes, because the adapter starts with no
        // items.
        this.view!!.findViewById<GridView>(R.id.mGridView).emptyView = this.view!!.findViewById<TextView>(R.id.emptyView)
        this.view!!.findViewById<GridView>(R.id.mGridView).setOnItemClickListener { parent, row, position, id ->
            val timeConfigModel = mAdapter!!.getItem(position)
            // Type 1 templates are applied directly; every other type leads to manual
            // configuration.
            if (timeConfigModel.type == 1) {
                addCurTimeConfigModel(timeConfigModel.id!!)
            } else {
                jumpToLampConfig()
            }
        }
        activity!!.window.decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            jumpToLampConfig()
        }
        loadEcologicalSettingData()
    }

    private fun loadEcologicalSettingData() {
        showLoading()
        // singleOrError makes the stream a Single, so the BiConsumer receives either a result or
        // an error.
        AppApi.getTimeConfigModel()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("加载失败")
                        return@BiConsumer
                    }
                    // The result is dropped if the activity is gone or finishing, or if the
                    // response has no data.
                    if (activity == null || activity!!.isFinishing || result?.data == null) return@BiConsumer
                    // Items are appended, so loading a second time would add the templates again.
                    mAdapter?.addData(result.data!!.dataInfo)
                    mAdapter?.notifyDataSetChanged()
                })
    }

    /**
     * 跳转到照明设备配置界面
     */
    private fun jumpToLampConfig() {
        val mBundle = Bundle()
        mBundle.putString(DeviceHomeFragment.DEVICE_USER_ID_KEY, (deviceInfo as DeviceInfo).userEquipmentId)
        mBundle.putSerializable("deviceConfig", deviceConfig)
        val lampConfigIntent = Intent(context, AppFragmentActivity::class.java)
        // AppFragmentActivity creates the fragment named here and gives it the bundle.
        lampConfigIntent.putExtra(BaseConstant.FRAGMENT_NAME, LampConfigFragment::class.java.name)
        lampConfigIntent.putExtra(BaseConstant.FRAGMENT_BUNDLE, mBundle)
        startActivity(lampConfigIntent)
    }

    /**
     * 追加生态时间配置模板
     */
    private fun addCurTimeConfigModel(timeConfigModelID: String) {
        showLoading()
        AppApi.addTimeConfigModel((deviceInfo as DeviceInfo).userEquipmentId!!, timeConfigModelID)
                .singleOrError()
                .doAfterSuccess { hideLoading() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { result, error ->
                    if (error != null) {
                        ToastUtil.show(error.message)
                        hideLoading()
                        return@BiConsumer
                    }
                    if (activity == null || activity!!.isFinishing) return@BiConsumer
                    // The current configuration is set only after the template has been added
                    // successfully.
                    if (result.success()) {
                        settingCurEcologicalSettingData(timeConfigModelID)
                    } else {
                        ToastUtil.show(result.message)
                    }
                    hideLoading()
                })
    }

    /**
     * 设置当前生态时间配置
     */
    private fun settingCurEcologicalSettingData(timeConfigModelID: String) {
        // Equipment type 3 and isOpenTimeSet "1" are fixed values sent for this lamp screen.
        AppApi.updateEquipmentConfig(userEquipmentID = (deviceInfo as DeviceInfo).userEquipmentId!!,
                isOpenTimeSet = "1",
                equitpmenttypeid = 3,
                timeConfigModelID = timeConfigModelID)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading(false) }
                .doAfterTerminate { hideLoading() }
                .subscribe(BiConsumer { result, error ->
                    hideLoading()
                    if (error != null) {
                        error.printStackTrace()
                        ToastUtil.show("设置失败")
                        hideLoading()
                        return@BiConsumer
                    }
                    if (activity == null || activity!!.isFinishing) return@BiConsumer
                    // On success the whole host activity finishes, which returns the user to the
                    // previous screen.
                    if (result.success()) activity!!.finish() else ToastUtil.show(result.message)
                })
    }

}
