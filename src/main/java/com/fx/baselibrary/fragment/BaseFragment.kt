/*
 * A base fragment that gives subclasses shared helpers. It has a lazily made CompositeDisposable,
 * a loading dialog whose show and hide calls are skipped when the activity is missing or
 * finishing, and a builder for a dropdown popup menu. It also has a helper that opens another
 * fragment by relaunching the host activity's own class with the fragment name and arguments as
 * extras. Every startActivity call from this fragment also sets a slide transition on the
 * activity.
 */
package com.fx.baselibrary.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.PopupWindow

import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.R
import com.fx.baselibrary.adapter.CustomSpinnerAdapter
import com.fx.baselibrary.entity.SpinnerItem
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.MyProgressDialog

import io.reactivex.disposables.CompositeDisposable

open class BaseFragment : Fragment() {

    companion object {
        /**
         * This is the request code startFragmentForResult uses when none is given.
         */
        val DEFAULT_REQUEST_CODE = 1004
    }

    protected val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * The name is read from the runtime class, so each subclass reports its own simple name.
     */
    protected val pageName: String
        get() = javaClass.simpleName


    /** The fragment's view; throws when it has none (before onCreateView or after onDestroyView). */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    /** Opens the named fragment with its arguments in a new screen of this one's activity class, for a result. */
    fun startFragmentForResult(fragmentName: String, args: Bundle, requestCode: Int = DEFAULT_REQUEST_CODE) {
        // The intent targets the same activity class as the current host. activity!! throws if the
        // fragment is not attached.
        startActivityForResult(Intent(activity, activity!!.javaClass)
                .putExtra(BaseConstant.FRAGMENT_NAME, fragmentName)
                .putExtra(BaseConstant.FRAGMENT_BUNDLE, args), requestCode)
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // The transition is set after the launch call. It throws when the fragment is detached.
        activity!!.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out2)


    }


    /**
     * The dialog is built on first use from the fragment's context, so that first call must happen
     * while attached.
     */
    private val progressDialog: Dialog by lazy {
        MyProgressDialog.newDialog(context, "加载中", "", true, true, null)
    }


    /**
     * The popup width comes from DensityUtil.dip2px(140f) and its height wraps its content. It is
     * focusable and has a transparent background. The data is added after the adapter is attached
     * to the list.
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
        val listView: ListView = popView.findViewById(R.id.menu_popup_listview)
        listView.onItemClickListener = onItemClickListener
        val adapter = CustomSpinnerAdapter(context)
        listView.adapter = adapter
        adapter.addAll(data)
        return popupWindow
    }


    /**
     * 滑动的时候回调
     */
    open fun onPageSelected(position: Int) {

    }


    /**
     * The default is false here, so back presses and outside touches do not close the dialog.
     * show() runs only when the dialog is not already showing, so repeated calls do not stack.
     */
    fun showLoading(canceled: Boolean = false) {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        progressDialog.setCancelable(canceled)
        progressDialog.setCanceledOnTouchOutside(canceled)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
    }

    /**
     * The dialog is dismissed only while the activity is present and not finishing.
     */
    fun hideLoading() {
        if (activity == null || activity!!.isFinishing) {
            return
        }
        progressDialog.dismiss()
    }
}
