/*
 * Sets a new password for the phone number passed in the arguments. The host's "完成" nav button
 * triggers the checks. The new password must be non-blank, 6 to 12 characters, and repeated
 * identically. Only then is the request sent. On success the activity closes, and any failure
 * shows a toast.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

class ResetPasswordFragment: BaseFragment() {

    companion object {
        /**
         * Argument key for the phone number; onCompleteClick requires it, and a missing value
         * throws at the !! before any request is sent.
         */
        val MOBILE = "MOBILE"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.change_password_layout2, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title and the right-hand nav button belong to the host activity's bar, so they are
        // set through the window's decor view.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "密码修改"
        activity!!.window.decorView.findViewById<TextView>(R.id.navRightText).text = "完成"
        activity!!.window.decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
            onCompleteClick()
        }
    }

    private fun onCompleteClick() {

        val newPassword = view!!.findViewById<EditText>(R.id.newPasswordView).text.toString()
        val newPasswordRepeat = view!!.findViewById<EditText>(R.id.newPasswordRepeatView).text.toString()

        //新密码
        if (newPassword.trim().count() == 0) {
            ToastUtil.show("新密码不能为空")
            return
        }
        //重复新密码
        if (newPasswordRepeat.trim().count() == 0) {
            ToastUtil.show("重复新密码不能为空")
            return
        }

        //格式
        if (newPassword.count() > 12 || newPassword.count() < 6) {
            ToastUtil.show("密码格式不正确")
            return
        }

        //两次密码不同
        if (!TextUtils.equals(newPassword, newPasswordRepeat)) {
            ToastUtil.show("两次输入的密码不同")
            return
        }

        AppApi.ForgetPassword(arguments!!.getString(MOBILE)!!, newPassword)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { result: BaseResult<Any>?, error: Throwable? ->
                    if (error != null) {
                        ToastUtil.show("修改密码失败")
                        error.printStackTrace()
                    } else {
                        // The result is only acted on while the activity is alive; a reply after
                        // it finishes is dropped.
                        if (activity != null && !activity!!.isFinishing) {
                            if (result!!.success()) {
                                ToastUtil.show("密码修改成功")
                                activity!!.finish()
                            } else {
                                ToastUtil.show("修改密码失败")
                            }
                        }
                    }
                }
    }
}
