/*
 * Collects the old password and the new password twice, checks them, and submits them with
 * AppApi.ModifyPassword. onViewCreated sets the host title bar text and wires the commit button to
 * onComplete. The reply is handled on the main thread: a server message toast is shown, and the
 * activity is finished only when the result reports success.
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

class ChangePasswordFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.change_password_layout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "修改密码"
        // Unlike the title, the commit button is part of this fragment's own layout.
        this.view!!.findViewById<TextView>(R.id.commit).setOnClickListener { onComplete() }
    }

    private fun onComplete() {
        val oldPassword = view!!.findViewById<EditText>(R.id.oldPasswordView).text.toString()
        val newPassword = view!!.findViewById<EditText>(R.id.newPasswordView).text.toString()
        val newPasswordRepeat = view!!.findViewById<EditText>(R.id.newPasswordRepeatView).text.toString()
        // The branches are tested in order, and only the first failing check shows a toast. For
        // example, an empty old password hides every later problem.
        when {
            oldPassword.trim().isEmpty() -> ToastUtil.show("旧密码不能为空")
            newPassword.trim().isEmpty() -> ToastUtil.show("新密码不能为空")
            newPasswordRepeat.trim().isEmpty() -> ToastUtil.show("重复新密码不能为空")
            // Compares the two new entries exactly and untrimmed, so "abc" and "abc " count as
            // different.
            !TextUtils.equals(newPassword, newPasswordRepeat) -> ToastUtil.show("两次输入的密码不同")
            else -> AppApi.ModifyPassword(oldPassword, newPassword)
                    .singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { result: BaseResult<Any>?, throwable: Throwable? ->
                        when {
                            // Unlike the profile screens, a network error here also gives the user
                            // a failure toast.
                            throwable != null -> {
                                ToastUtil.show("密码修改失败")
                                throwable.printStackTrace()
                            }
                            else -> {
                                val activity = this@ChangePasswordFragment.activity
                                // Skips the reply if the fragment is detached or the activity is
                                // already closing, so no toast appears on a screen being torn
                                // down.
                                if (activity != null && !activity.isFinishing) {
                                    ToastUtil.show(result!!.message)
                                    // Success only closes the activity. No result code is set, and
                                    // a failure keeps the user on the form.
                                    when (result.success()) {
                                        true -> {
                                            activity.finish()
                                        }
                                    }
                                }
                            }
                        }
                    }
        }
    }
}
