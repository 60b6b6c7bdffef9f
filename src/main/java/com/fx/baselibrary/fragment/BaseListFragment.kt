/*
 * A ListFragment base with the same helpers as BaseFragment: a lazy CompositeDisposable, a guarded
 * loading dialog and a popup menu builder. It also reports page timing to MobclickAgent in
 * onResume and onPause, using the runtime class name as the page key. Unlike BaseFragment, its
 * loading dialog is cancelable by default.
 */
package com.fx.baselibrary.fragment

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.support.v4.app.ListFragment
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow

import com.fx.baselibrary.R
import com.fx.baselibrary.adapter.CustomSpinnerAdapter
import com.fx.baselibrary.entity.SpinnerItem
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.MyProgressDialog
import com.umeng.analytics.MobclickAgent

import io.reactivex.disposables.CompositeDisposable

open class BaseListFragment : ListFragment() {
    companion object {
        /**
         * This code is separate from BaseFragment's 1004.
         */
        val DEFAULT_REQUEST_CODE = 1005
    }

    protected val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }
    override fun onResume() {
        super.onResume()
        // This pairs with onPageEnd in onPause under the same pageName, so each visible period is
        // reported once.
        MobclickAgent.onPageStart(pageName) //统计页面
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(pageName)
    }

    /**
     * The dialog is created on the first showLoading or hideLoading call, which needs an attached
     * context.
     */
    private val progressDialog: Dialog by lazy {
        MyProgressDialog.newDialog(context, "加载中", "", true, true, null)
    }

    /**
     * The name is computed on each access from the subclass's runtime type.
     */
    protected val pageName: String get() {
        return javaClass.simpleName
    }

    /**
     * The popup is 140 wide via DensityUtil.dip2px, wraps its height, is focusable and has a
     * transparent background.
     */
    protected fun initBelowPopupWindow(context: Context, data: List<SpinnerItem>, onItemClickListener: AdapterView.OnItemClickListener): PopupWindow {
        val popupWindow = PopupWindow(context)
        popupWindow.width = DensityUtil.dip2px(140f)
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        //背景
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        val popView = View.inflate(context, R.layout.view_menu_popup, null)
        popupWindow.contentView = popView
        popupWindow.isFocusable = true
        val listView = popView.findViewById<ListView>(R.id.menu_popup_listview)
        listView.onItemClickListener = onItemClickListener
        val adapter = CustomSpinnerAdapter(context)
        listView.adapter = adapter
        adapter.addAll(data)
        return popupWindow
    }


    /**
     * Unlike BaseFragment, the default true lets back presses and outside touches dismiss the
     * dialog.
     */
    fun showLoading(canceled: Boolean = true) {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        progressDialog.setCanceledOnTouchOutside(canceled)
        progressDialog.setCancelable(canceled)

        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    /**
     * Nothing happens while the activity is missing or finishing.
     */
    fun hideLoading() {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        progressDialog.dismiss()
    }
}
