/*
 * Registers a user with an email address and password. On view creation it sets the host's
 * navigation title and wires the commit button. It also requests config entries 2 and 3, storing
 * any non-empty ConfigValue string into the Preference-backed agreement and rule properties. The
 * service and privacy links open their screens inside AppFragmentActivity by class name. The rule
 * checkbox drives the commit button's enabled state; a click checks that both fields are non-empty
 * before register sends the request, and only a successful response finishes the host activity.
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

import io.reactivex.android.schedulers.AndroidSchedulers

class EmailRegisterFragment : BaseFragment() {

    /**
     * Backed by Preference under the key "agreement"; it is replaced only when config entry 2
     * returns a non-empty string.
     */
    private var agreement by Preference("agreement", "")
    /**
     * Stored under the key "rule2" rather than the property name, and updated from config entry 3
     * by the same rule.
     */
    private var rule by Preference("rule2", "")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.email_register_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is looked up in the host activity's window decor view, so the host layout
        // must provide navTitle.
        activity!!.window.decorView.findViewById<TextView>(R.id.navTitle).text = "注册"
        this.view!!.findViewById<TextView>(R.id.commit).setOnClickListener {
            onCommitClicked()
        }
        // Config entry 2 holds the agreement text, entry 3 the rule text
        AppApi.getConfigInfo(2).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { value, error ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    // Only the first row of dataInfo is read; a null data or dataInfo leaves the
                    // stored agreement unchanged.
                    if (value.data != null && value.data!!.dataInfo != null) {
                        val info = value.data!!.dataInfo!![0]
                        val item = info["ConfigValue"]
                        // A non-string or empty ConfigValue is ignored, so the earlier agreement
                        // value is kept.
                        if (item is String) {
                            if (item.isNotEmpty()) {
                                agreement = item
                            }
                        }
                    }
                }
            }
        AppApi.getConfigInfo(3).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { value, error ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    if (value.data != null && value.data!!.dataInfo != null) {
                        val info = value.data!!.dataInfo!![0]
                        val item = info["ConfigValue"]
                        if (item is String) {
                            if (item.isNotEmpty()) {
                                rule = item
                            }
                        }
                    }
                }
            }
        this.view!!.findViewById<TextView>(R.id.serviceTextView).setOnClickListener {
            val bundle: Bundle? = null
            // Launches AppFragmentActivity with ServiceActivity's class name under FRAGMENT_NAME
            // and a null argument bundle.
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, ServiceActivity::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivity(intent)
        }
        this.view!!.findViewById<TextView>(R.id.privacyTextView).setOnClickListener {
            val bundle: Bundle? = null
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, PrivacyActivity::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            startActivity(intent)
        }
        // Each check change copies the checked state onto the commit button's enabled flag.
        this.view!!.findViewById<CheckBox>(R.id.ruleCheckbox).setOnCheckedChangeListener { _, isChecked ->
            this.view!!.findViewById<TextView>(R.id.commit).isEnabled = isChecked
        }
        // LinkMovementMethod lets link spans in the checkbox label respond to taps.
        this.view!!.findViewById<CheckBox>(R.id.ruleCheckbox).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private val time = 60


    /**
     * The email is checked first, so with both fields empty only the email toast appears; the
     * input is not trimmed, so whitespace-only text passes.
     */
    private fun onCommitClicked() {
        val input = view!!.findViewById<EditText>(R.id.mEmailInput)
        val emailAddress = input.text.toString()
        if (TextUtils.isEmpty(emailAddress)) {
            ToastUtil.show("邮箱地址不能为空")
            return
        }
        val pwdInput = view!!.findViewById<EditText>(R.id.passwordView)
        val pwd = pwdInput.text.toString()
        if (TextUtils.isEmpty(pwd)) {
            ToastUtil.show("密码不能为空")
            return
        }
        register(emailAddress, pwd)
    }

    /**
     * The loading indicator is shown before the request, and doAfterTerminate hides it after
     * either success or error. The server message is toasted whether or not the response reports
     * success, and only value.success() closes the activity; a transport error prints the trace
     * and shows a fixed failure toast.
     */
    private fun register(emailAddress: String, pwd: String) {
        showLoading()
        AppApi.emailRegister(emailAddress, pwd).singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                hideLoading()
            }
            .subscribe { value, error ->
                if (error != null) {
                    error.printStackTrace()
                    ToastUtil.show("注册失败")
                } else {
                    ToastUtil.show(value.message)
                    if (value.success()) {
                        activity!!.finish()
                    }
                }
            }
    }
}
