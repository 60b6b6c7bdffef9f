/*
 * Handles the forgot-password flow. The user enters a phone number and requests a verification
 * code with type 2. If the send succeeds, a 60-second countdown keeps the resend button disabled.
 * Commit checks the code with the server. If it is valid, a new AppFragmentActivity opens hosting
 * ResetPasswordFragment with the phone number in its bundle, and the current activity finishes.
 * The countdown subscription is held in compositeDisposable, which the final tick clears to stop
 * it.
 */
package com.fx.fish.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.utils.AppApi
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer
import io.reactivex.subscribers.ResourceSubscriber
import java.util.concurrent.TimeUnit

class ForgetPasswordFragment: BaseFragment(){
    /**
     * Countdown length in seconds. Because the interval's first tick has elapsed 0, the button
     * shows 60 down to 1, and tick 60 re-enables it.
     */
    private val time = 60
    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.forget_password_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Writes the title into a view of the host activity's window, so the host layout must
        // contain navTitle.
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text="忘记密码"

        this.view.findViewById<TextView>(R.id.resendCode).setOnClickListener {
            countDown()
        }

        this.view.findViewById<TextView>(R.id.commit).setOnClickListener {
            onNextClick()
        }
    }


    @SuppressLint("CheckResult")
    private fun countDown() {
        // The input is trimmed, so a whitespace-only number counts as empty.
        val phoneNumber = view.findViewById<EditText>(R.id.phoneView).run {
           this.text.trim().toString()
        }
        if (TextUtils.isEmpty(phoneNumber)){
            ToastUtil.show("手机号不能为空")
            return
        }
        // singleOrError turns the response into a Single. The BiConsumer gets either a result or a
        // throwable, and hideLoading runs first on both paths.
        AppApi.SendVerificationCode(phoneNumber, 2).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showLoading(false)
            }.subscribe(BiConsumer<BaseResult<Any>, Throwable?> { t, throwable ->
                hideLoading()
                if (throwable != null) {
                    throwable.printStackTrace()
                    ToastUtil.show("发送失败")
                } else if (t.success()) {
                    ToastUtil.show("发送成功")
                    beginCountDown()
                } else {
                    // A failed response with no message shows no toast, and the resend button
                    // stays enabled.
                    t?.run {
                        if (message.isNullOrEmpty()) {
                            return@BiConsumer
                        }
                        ToastUtil.show(message)
                    }
                }
            })
    }


    private fun beginCountDown() {
        val codeView = view.findViewById<TextView>(R.id.resendCode)
        // Disabled at once, before the first tick arrives, so the user cannot start a second
        // request.
        codeView.isEnabled=false
        // Ticks once per second; the resend button is re-enabled when the remaining time reaches zero
        val d = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSubscriber<Long>() {
                override fun onComplete() {
                }

                // The interval never completes on its own; it only stops when cleared at zero.
                override fun onNext(elapsed: Long?) {
                    // Remaining seconds, e.g. elapsed 15 gives 60 - 15 = 45 in the button label.
                    val num = time.toLong() - elapsed!!

                    // Skips UI work once the fragment is detached or its activity is finishing,
                    // because the view lookups below need a live view.
                    if (activity == null || activity!!.isFinishing) {
                        return
                    }

                    if (num > 0) {
                        view.findViewById<TextView>(R.id.resendCode).run {
                            text = getString(R.string.resendCode, num)
                        }
                        view.findViewById<TextView>(R.id.resendCode).run {
                            isEnabled=false
                        }

                    } else {
                        view.findViewById<TextView>(R.id.resendCode).run {
                          isEnabled=true
                        }
                        view.findViewById<TextView>(R.id.resendCode).run {
                            text = "重发验证码"
                        }

                        // clear disposes every subscription in compositeDisposable, including this
                        // interval, which ends the ticking.
                        compositeDisposable?.clear()
                    }
                }

                override fun onError(t: Throwable) {
                }
            })


        // Registering here is what lets the zero-tick clear at the end of onNext stop this
        // interval.
        compositeDisposable.add(d)


    }


    @SuppressLint("CheckResult")
    private fun onNextClick() {
        // Unlike the send path, neither value is trimmed, so surrounding spaces count toward the
        // length check below.
        val code = view.findViewById<EditText>(R.id.codeView).text.toString()
        val phoneNumber = view.findViewById<EditText>(R.id.phoneView).text.toString()

        if (code.isEmpty()) {
            ToastUtil.show("验证码不能为空")
            return
        }

        // Only exactly 11 characters pass; an empty value also fails the length test.
        if (phoneNumber.isEmpty() || phoneNumber.length != 11) {
            ToastUtil.show("手机号格式不正确")
            return
        }

        // No loading indicator is shown for validation, and any network error shows only a generic
        // toast.
        AppApi.ValidateVerificationCode(phoneNumber, code).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer { t, throwable ->
                    if (throwable != null) {
                        throwable.printStackTrace()
                        ToastUtil.show("验证失败")
                    } else {
                        if (activity == null || activity!!.isFinishing) {
                            return@BiConsumer
                        }

                        if (t?.success()!!) {
                            val bundle=Bundle()
                            // The phone number is passed under ResetPasswordFragment.MOBILE for
                            // the next screen to read.
                            bundle.putString(ResetPasswordFragment.MOBILE,phoneNumber)

                            val intent = Intent(context, AppFragmentActivity::class.java)
                            // AppFragmentActivity receives the fragment class name and its
                            // arguments under the BaseConstant keys.
                            intent.putExtra(BaseConstant.FRAGMENT_NAME, ResetPasswordFragment::class.java.name)
                            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                            startActivity(intent)
                            // Finishing removes this screen, so pressing back from the reset
                            // screen does not return here.
                            activity.finish()
                        } else {
                            ToastUtil.show("验证码错误")
                        }
                    }
                })
    }

}
