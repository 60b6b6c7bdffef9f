/*
 * Shows the phone number from the arguments and wires two buttons to AppApi. One button asks the
 * server to send a code to that number. The other checks the entered code for it. Each call
 * becomes a Single whose result is handled on the main thread by a BiConsumer, which receives
 * either a result or an error. A successful check closes the hosting activity.
 */
package com.fx.fish.fragment

import android.os.Bundle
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
import io.reactivex.functions.BiConsumer

/**
 * Verifies the phone number given under PHONE_NUMBER by a code sent to it.
 */
class AccountSecurityFragment : BaseFragment() {

    companion object {
        const val PHONE_NUMBER = "phone_number"
    }

    /**
     * Read once, on first use. Missing arguments or a missing key give an empty string, which is
     * then sent to the server as it is.
     */
    private val phone: String by lazy { arguments?.getString(PHONE_NUMBER) ?: "" }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.account_security_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "账号安全验证"
        requireView().findViewById<TextView>(R.id.phoneNumber).text = "手机号：$phone"
        requireView().findViewById<TextView>(R.id.resendCode).setOnClickListener {
            // singleOrError fails unless the source emits exactly one item. Errors are only
            // printed, so the user sees no message for them.
            AppApi.SendVerificationCode(phone, 2).singleOrError().observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<Any>, Throwable?> { t, e ->
                    if (e != null) e.printStackTrace() else ToastUtil.show(if (t.success()) "发送成功" else t.message ?: "发送失败")
                })
        }
        requireView().findViewById<TextView>(R.id.commit).setOnClickListener {
            val code = requireView().findViewById<EditText>(R.id.codeView).text.toString()
            // An empty code is rejected here, and no request is sent.
            if (code.isEmpty()) {
                ToastUtil.show("验证码不能为空")
                return@setOnClickListener
            }
            AppApi.ValidateVerificationCode(phone, code).singleOrError().observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<BaseResult<Any>, Throwable?> { t, e ->
                    if (e != null) {
                        e.printStackTrace()
                    } else if (activity?.isFinishing == false) {
                        if (t.success()) {
                            ToastUtil.show("验证成功")
                            // No result is set, so the opener receives RESULT_CANCELED.
                            activity!!.finish()
                        } else {
                            // Every unsuccessful reply shows this same text, whatever message the
                            // server sent.
                            ToastUtil.show("验证码错误")
                        }
                    }
                })
        }
    }
}
