/*
 * Drives a phone-number registration screen: on view creation it sets the host activity's title,
 * fetches two config values and wires the buttons. The resend button asks the server for a
 * verification code and, only after the server reports success, runs a 60-second countdown on that
 * button. The commit button first validates the entered code and calls register only if validation
 * succeeds; a successful registration finishes the host activity. The countdown subscription is
 * kept in the base fragment's compositeDisposable and cleared when it reaches zero.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.activity.PrivacyActivity
import com.fx.fish.activity.ServiceActivity
import com.fx.fish.utils.AppApi

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subscribers.ResourceSubscriber

import java.util.concurrent.TimeUnit

class RegisterFragment : BaseFragment() {

    /**
     * Backed by the Preference delegate under key "agreement"; it is written only when config 2
     * returns a non-empty string, otherwise it keeps its stored value or the default "".
     */
    private var agreement: String by Preference("agreement", "")
    private var rule: String by Preference("rule2", "")

    /**
     * Starting number of seconds; each countdown tick subtracts its tick index from it.
     */
    private val time = 60

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.register_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is looked up in the host activity's decor view, not in this fragment's
        // layout.
        val title: TextView =
            activity?.window?.decorView?.findViewById(R.id.navTitle) as TextView
        title.text = "注册"

        // Tapping resend sends a code request first; the visible countdown starts only once the
        // server confirms the send.
        requireView().findViewById<TextView>(R.id.resendCode).setOnClickListener { countDown() }
        requireView().findViewById<TextView>(R.id.commit).setOnClickListener { onCommitClicked() }

        // Config type 2 feeds agreement. Errors are printed and otherwise ignored, and only the
        // ConfigValue of the first dataInfo row is used.
        AppApi.getConfigInfo(2).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                    return@subscribe
                }
                val value = result.data?.dataInfo?.get(0)?.get("ConfigValue")
                if (value is String && !TextUtils.isEmpty(value)) {
                    agreement = value
                }
            }

        // Same flow as config 2, but the value is stored in rule.
        AppApi.getConfigInfo(3).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                    return@subscribe
                }
                val value = result.data?.dataInfo?.get(0)?.get("ConfigValue")
                if (value is String && !TextUtils.isEmpty(value)) {
                    rule = value
                }
            }
        requireView().findViewById<TextView>(R.id.serviceTextView).setOnClickListener {
            // A null bundle is passed as the fragment bundle extra, so the hosted screen gets no
            // arguments.
            val bundle: Bundle? = null
            val intent = Intent(this@RegisterFragment.context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, ServiceActivity::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            this@RegisterFragment.startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.privacyTextView).setOnClickListener {
            val bundle: Bundle? = null
            val intent = Intent(this@RegisterFragment.context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, PrivacyActivity::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            this@RegisterFragment.startActivity(intent)
        }
        // The commit button's enabled state follows the checkbox on every change; its state before
        // the first change comes from the layout.
        requireView().findViewById<CheckBox>(R.id.ruleCheckbox)
            .setOnCheckedChangeListener { _, isChecked ->
                requireView().findViewById<TextView>(R.id.commit).isEnabled = isChecked
            }
        // Lets links inside the checkbox text respond to taps.
        requireView().findViewById<CheckBox>(R.id.ruleCheckbox).movementMethod =
            LinkMovementMethod.getInstance()
    }


    private fun countDown() {
        // Whitespace is trimmed before the empty check, so a blank number shows a toast and sends
        // no request.
        val phone = requireView().findViewById<EditText>(R.id.phoneView).text.trim().toString()
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show("手机号不能为空")
            return
        }
        // The loading indicator appears on subscribe and is hidden on every outcome. A network
        // error only prints its stack trace, and a failed result shows the server message only
        // when it is non-empty.
        AppApi.registerVerificationCode(phone).singleOrError()
            .observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showLoading(false) }
            .subscribe { result, e ->
                hideLoading()
                if (e != null) {
                    e.printStackTrace()
                } else if (result.success()) {
                    ToastUtil.show("发送成功")
                    beginCountDown()
                } else if (result != null && !TextUtils.isEmpty(result.message)) {
                    ToastUtil.show(result.message)
                }
            }
    }


    // Ticks once a second and re-enables the resend button once the countdown is over.
    private fun beginCountDown() {
        val resendCode: TextView = requireView().findViewById(R.id.resendCode)
        // The button is disabled right away, so it cannot be tapped again before the first tick
        // arrives.
        resendCode.isEnabled = false
        // interval(0, 1) emits 0 immediately, then 1, 2 and so on, one per second on the main
        // thread.
        val subscriber = Flowable.interval(0, 1, TimeUnit.SECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : ResourceSubscriber<Long>() {
                override fun onComplete() {
                }

                override fun onNext(t: Long?) {
                    // Worked example: t=0 shows 60, t=59 shows 1, and t=60 gives 0, which
                    // re-enables the button.
                    val time = time - t!!
                    // Ticks that arrive after the activity is gone or finishing leave the views
                    // untouched.
                    if (!(activity != null && !activity!!.isFinishing)) {
                        return
                    }
                    if (time > 0) {
                        requireView().findViewById<TextView>(R.id.resendCode).text =
                            getString(R.string.resendCode, time)
                        requireView().findViewById<TextView>(R.id.resendCode).isEnabled = false
                    } else {
                        requireView().findViewById<TextView>(R.id.resendCode).isEnabled = true
                        requireView().findViewById<TextView>(R.id.resendCode).text = "重发验证码"
                        // Clearing the shared compositeDisposable stops this interval, along with
                        // anything else held in it.
                        compositeDisposable?.clear()
                    }
                }

                override fun onError(t: Throwable) {

                }
            })
        // Registering the subscription lets the base fragment's container dispose it.
        compositeDisposable.add(subscriber)
    }


    private fun onCommitClicked() {
        val phone = requireView().findViewById<EditText>(R.id.phoneView).text.toString()
        val password = requireView().findViewById<EditText>(R.id.passwordView).text.toString()
        val code = requireView().findViewById<EditText>(R.id.codeView).text.toString()
        // The code is validated before any account is created. Errors are only printed, and no
        // loading indicator is shown here.
        AppApi.ValidateVerificationCode(phone, code).singleOrError()
            .observeOn(AndroidSchedulers.mainThread()).subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                } else if (result.success()) {
                    register(phone, password)
                } else {
                    ToastUtil.show(result.message)
                }
            }
    }


    /**
     * A network error shows a fixed failure toast. Any server response shows its message, and the
     * activity closes only when success() is true.
     */
    private fun register(phone: String, pwd: String) {
        AppApi.AddUser(phone, pwd).singleOrError().observeOn(AndroidSchedulers.mainThread())
                .subscribe { result, e ->
                    if (e != null) {
                        e.printStackTrace()
                        ToastUtil.show("注册失败")
                    } else {
                        ToastUtil.show(result.message)
                        if (result.success()) {
                            activity!!.finish()
                        }
                    }
                }
    }

}
