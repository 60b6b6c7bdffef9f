/*
 * Shows a device's lamp colour templates in a grid, loaded from the server, and lets the user
 * either apply a template or open a custom lamp screen. onViewCreated sets the host activity's nav
 * bar texts, binds an adapter built with the preselected template, wires the item and nav-right
 * clicks, then calls loadData. Tapping an item of type 1 sends its R, G, B and W values and its ID
 * in a device config update and closes the activity on success. Any other type, or the nav-right
 * text, launches LampCustomFragment inside AppFragmentActivity with the device info and config
 * passed on.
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
import com.fx.fish.adapter.LampViewTemplateListAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.entity.LampViewTemplate
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.Serializable

class LampViewTemplateFragment : BaseFragment() {
    var mAdapter:LampViewTemplateListAdapter? = null
    /**
     * Read from arguments on first access and later cast to DeviceInfo in loadData and
     * settingCurFunctionLightData, so any other stored type throws there.
     */
    private val deviceInfo: Serializable? by lazy { arguments.getSerializable("deviceInfo") }
    /**
     * Only forwarded to LampCustomFragment; nothing in this class reads its content.
     */
    private val deviceConfig: Serializable? by lazy { arguments.getSerializable("deviceConfig") }
    /**
     * Cast without a type check, so a missing or different "selected" argument throws when the
     * adapter is built in onViewCreated.
     */
    private val selected: LampViewTemplate by lazy { arguments?.getSerializable("selected") as LampViewTemplate }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_view_template_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The nav bar views belong to the host activity's layout, not this fragment's view, so
        // they are looked up through the window's decor view.
        val decor = activity!!.window.decorView
        decor.findViewById<TextView>(R.id.navTitle).text = "灯"
        decor.findViewById<TextView>(R.id.navRightText).text = "自定义"
        decor.findViewById<TextView>(R.id.navRightText).visibility = View.VISIBLE
        mAdapter = LampViewTemplateListAdapter(context!!,selected)
        this.view.findViewById<GridView>(R.id.mGridView).adapter = mAdapter
        // The empty TextView shows while the adapter holds no items, which covers the time before
        // loadData returns and a server reply with no templates.
        this.view.findViewById<GridView>(R.id.mGridView)
                .emptyView = this.view.findViewById<TextView>(R.id.emptyView)
        this.view.findViewById<GridView>(R.id.mGridView).setOnItemClickListener { _, _, position, _ ->
            val item = mAdapter!!.getItem(position)
            // type 1 applies the template directly, anything else opens the custom light screen
            if( item.type ==1){
                settingCurFunctionLightData(item)

            }
            else{
                jumpToFunctionLightMore()
            }

        }
        decor.findViewById<TextView>(R.id.navRightText).setOnClickListener { jumpToFunctionLightMore() }

        loadData()
    }
    private var isfresh = false
    private fun loadData(){
        showLoading()
        isfresh = true
        val deviceId = (deviceInfo as DeviceInfo).userEquipmentId!!
        // singleOrError makes the request a single result, so the subscriber receives either one
        // result or one error, never both.
        AppApi.getLampViewTemplate(deviceId)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    // The comparison with false is also false when the fragment is detached and
                    // activity is null, so the loading view is only hidden while the host is still
                    // running.
                    if (activity?.isFinishing == false) {
                        hideLoading()
                    }
                }
                .subscribe { result, error ->
                    isfresh = false
                    if (error != null) {
                        error.printStackTrace()
                        return@subscribe
                    }
                    // The check against false passes both when the activity is finishing and when
                    // activity is null, so late results are dropped in either case.
                    if (activity?.isFinishing != false)
                        return@subscribe
                    if (result.success()) {
                        if (result.data != null && result.data!!.dataInfo != null) {
                            // An empty list returns early and leaves whatever the grid already
                            // shows.
                            if (result.data!!.dataInfo!!.size == 0) {
                                return@subscribe
                            }
                            mAdapter?.addData(result.data!!.dataInfo!!)
                            mAdapter?.notifyDataSetChanged()
                        }
                    }
                }

    }
    private fun settingCurFunctionLightData(lightView: LampViewTemplate){
        val deviceId = (deviceInfo as DeviceInfo).userEquipmentId!!
        // The colour channels and ID must all be non-null, since each is forced with !!; a null
        // one throws before any request is made.
        AppApi.updateEquipmentConfig(deviceId, null, "0", null, null, null,
                null, 0, 3, lightView.R!!.toInt(), lightView.G!!.toInt(), lightView.B!!.toInt(), lightView.W!!.toInt(), 0, lightView.ID!!,null)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Loading is shown only once the request is actually subscribed.
                    showLoading(false)
                }
                .doAfterTerminate {
                    hideLoading()
                }
                .subscribe { result, error ->
                    hideLoading()
                    if (error != null) {
                        error.printStackTrace()
                        // On a network error the screen stays open so the user can pick another
                        // template.
                        ToastUtil.show("设置失败")
                        hideLoading()
                        return@subscribe
                    }

                    if (activity?.isFinishing != false)
                        return@subscribe
                    if (result.success()) {
                        // Success closes the host activity, returning the user to the previous
                        // screen.
                        activity!!.finish()
                    }
                    else{
                        // A request that reached the server but failed shows the server's own
                        // message.
                        ToastUtil.show(result.message)
                    }
                }
    }
    /**
     * The intent carries the target fragment's class name and its argument bundle under the
     * BaseConstant keys read by AppFragmentActivity.
     */
    private fun jumpToFunctionLightMore() {
        val bundle = Bundle()
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, deviceInfo)
        bundle.putSerializable("deviceConfig", deviceConfig)
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, LampCustomFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
        startActivity(intent)
    }

}
