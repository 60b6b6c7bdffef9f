/*
 * Loads lamp time-config templates from AppApi into a list, lets the user pick one, and on confirm
 * saves the picked template's id for the device user id taken from the arguments. Both requests
 * use singleOrError, deliver on the main thread, show loading on subscribe and hide it after
 * terminate. The activity finishes when the id is missing, when a save succeeds, or on cancel.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.adapter.LampTemplateAdapter
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class LampTemplateFragment : BaseFragment() {

    /**
     * Lazy, so context is first read in onViewCreated, when the fragment is attached.
     */
    private val mAdapter by lazy { LampTemplateAdapter(context!!) }

    /**
     * Read from the fragment arguments; a null or empty value closes the screen before any
     * request.
     */
    private val userEquipmentId by lazy { arguments?.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.lamp_template_layout, null)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "模式设置"
        val listView = this.view!!.findViewById<ListView>(R.id.mListView)
        listView.adapter = mAdapter
        // The early return also skips attaching the confirm and cancel listeners, so neither
        // button responds while the activity finishes.
        if (userEquipmentId.isNullOrEmpty()) {
            activity!!.finish()
            ToastUtil.show("参数错误")
            return
        }

        AppApi.getTimeConfigModel()
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { this.showLoading(false) }
                .doAfterTerminate { this.hideLoading() }
                .subscribe(BiConsumer { baseResult, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                        ToastUtil.show("加载失败")
                        return@BiConsumer
                    }
                    // Results arriving after the activity is gone or finishing are dropped, and a
                    // null data leaves the list empty.
                    if (activity == null || activity!!.isFinishing || baseResult.data == null) {
                        return@BiConsumer
                    }
                    mAdapter.addAll(baseResult.data!!.dataInfo)
                })

        this.view!!.findViewById<TextView>(R.id.confirm)
                .setOnClickListener {
                    // With an empty list the tap does nothing, not even the selection prompt.
                    if (mAdapter.count > 0) {
                        val position = mAdapter.lastSelected
                        // A lastSelected of -1 is treated as no selection; any other value picks
                        // the row whose id is sent.
                        if (position != -1) {
                            AppApi.addCustomTimeConfigByNatural(userEquipmentId!!, mAdapter.getItem(position).id!!)
                                    .singleOrError()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnSubscribe { this.showLoading(false) }
                                    .doAfterTerminate { this.hideLoading() }
                                    .subscribe(BiConsumer { baseResult, throwable ->
                                        if (throwable != null) {
                                            throwable.printStackTrace()
                                            ToastUtil.show("保存失败")
                                            return@BiConsumer
                                        }
                                        if (activity == null || activity!!.isFinishing) {
                                            return@BiConsumer
                                        }
                                        // The server message is shown whether or not the save
                                        // succeeded; only success closes the screen.
                                        ToastUtil.show(baseResult.message)
                                        if (baseResult.success()) {
                                            activity!!.finish()
                                        }
                                    })
                        } else {
                            ToastUtil.show("请选择模式")
                        }
                    }
                }
        this.view!!.findViewById<TextView>(R.id.cancel).setOnClickListener {
            activity!!.finish()
        }
    }

}
