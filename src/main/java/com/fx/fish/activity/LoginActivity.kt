package com.fx.fish.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.ext.Preference
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.App
import com.fx.fish.entity.User
import com.fx.fish.entity.UserInfo
import com.fx.fish.fragment.EmailRegisterFragment
import com.fx.fish.fragment.ForgetPasswordFragment
import com.fx.fish.fragment.RegisterFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.PermissionUtils
import io.reactivex.android.schedulers.AndroidSchedulers

class LoginActivity : BaseActivity(){

    /**
     * Token persisted through the Preference delegate under the key "token", empty by default, and
     * overwritten by onLoginSuccess.
     */
    var token by Preference("token","")
    var uName by Preference("uName","")
    /**
     * Decides which input login() reads, which userType it sends, and which registration fragment
     * the register link opens; only the mEmailRegister click changes it.
     */
    var loginMode = 1  // 1. 手机登录 2. 邮箱登录

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSystemBarTintManager?.setStatusBarDarkMode(true,this)
        setContentView(R.layout.login_layout)

        findViewById<ImageView>(R.id.navLeftIcon).setOnClickListener { finish() }

        findViewById<ImageView>(R.id.showPWD).setOnClickListener { toggleShowPWD() }
        // Opens AppFragmentActivity, which receives the fragment to host as a class name and a
        // null bundle; email mode opens EmailRegisterFragment, and any other mode opens
        // RegisterFragment.
        findViewById<TextView>(R.id.register).setOnClickListener {
            if (loginMode == 2) {
                val intent = Intent(this, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, EmailRegisterFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            } else {
                val intent = Intent(this, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, RegisterFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                startActivity(intent)
            }
        }

        // Flips between the two modes: each branch swaps which of phoneView and emailView is
        // shown, relabels the input, and shows forgetPassword only in phone mode.
        findViewById<TextView>(R.id.mEmailRegister).setOnClickListener {
            if (loginMode == 1) {  // 邮箱登录模式
                loginMode = 2
                findViewById<TextView>(R.id.mEmailRegister).text = "手机登录"
                findViewById<TextView>(R.id.forgetPassword).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.inputName).text = "邮箱账号"
                findViewById<EditText>(R.id.phoneView).visibility = View.GONE
                findViewById<EditText>(R.id.emailView).visibility = View.VISIBLE
            } else {
                loginMode = 1
                findViewById<TextView>(R.id.mEmailRegister).text = "邮箱登录"
                findViewById<TextView>(R.id.forgetPassword).visibility = View.VISIBLE
                findViewById<TextView>(R.id.inputName).text = "手机号码"
                findViewById<EditText>(R.id.phoneView).inputType = InputType.TYPE_CLASS_PHONE
                findViewById<EditText>(R.id.phoneView).visibility = View.VISIBLE
                findViewById<EditText>(R.id.emailView).visibility = View.GONE
            }
        }

        findViewById<TextView>(R.id.forgetPassword).setOnClickListener {
            // Visibility stands in for the mode here, so forget-password opens only while phone
            // login is active.
            if (findViewById<TextView>(R.id.forgetPassword).visibility == View.VISIBLE)
                onForgetPasswordClick()
        }
        findViewById<TextView>(R.id.loginBtn).setOnClickListener {
            // When requestPermission returns false, login is instead retried from
            // onRequestPermissionsResult, so the request code 1 here must match the one checked
            // there.
            if(PermissionUtils.requestPermission(this, 1)){
                login()
            }
        }
    }


    /**
     * The selected state of showPWD is the only record of whether the password is shown in plain
     * text, and each click inverts it.
     */
    private fun toggleShowPWD(){
        findViewById<ImageView>(R.id.showPWD).isSelected = !findViewById<ImageView>(R.id.showPWD).isSelected
        // Changing inputType and transformationMethod can move the cursor, so its end position is
        // read first and restored afterwards.
        val selectionEnd = findViewById<EditText>(R.id.passwordView).selectionEnd
        if (findViewById<ImageView>(R.id.showPWD).isSelected) {
            findViewById<EditText>(R.id.passwordView).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            findViewById<EditText>(R.id.passwordView).transformationMethod = null
        } else {
            findViewById<EditText>(R.id.passwordView).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            findViewById<EditText>(R.id.passwordView).transformationMethod = PasswordTransformationMethod.getInstance()
        }
        findViewById<EditText>(R.id.passwordView).setSelection(selectionEnd)
    }

    /**
     * Validates the active identifier and the password, stopping with a toast on the first empty
     * one, then sends the login request and hands the first returned User to onLoginSuccess.
     */
    private fun login() {
        var loginIdentify: String
        var userType: String
        if (loginMode == 1) {  // 手机登录
            userType = "Mobile"
            loginIdentify = findViewById<EditText>(R.id.phoneView).text.toString()
            if (loginIdentify.isEmpty()) {
                ToastUtil.show("手机号不能为空")
                return
            }
        } else {  // 邮箱登录
            userType = "Email"
            loginIdentify = findViewById<EditText>(R.id.emailView).text.toString()
            if (loginIdentify.isEmpty()) {
                ToastUtil.show("邮箱账号不能为空")
                return
            }
        }
        val password = findViewById<EditText>(R.id.passwordView).text.toString()
        if(password.isEmpty()){
            ToastUtil.show("密码不能为空")
            return
        }
        // Stays empty unless App.JPUSH_CONNECT is set, so login still proceeds without a push
        // registration ID.
        var jPushId = ""
        if(App.JPUSH_CONNECT){
            jPushId = JPushInterface.getRegistrationID(this)
        }

        // The loading indicator is shown before the request, and doAfterTerminate hides it after
        // either success or error.
        showLoading(false)
        // singleOrError turns the stream into a Single, so the two-argument subscribe receives
        // either a result or an error, never both.
        AppApi.login(loginIdentify, password, jPushId, userType).singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate { hideLoading() }
                .subscribe { result: BaseResult<UserInfo>?, e: Throwable? ->
                    if (e != null) {
                        // Errors are only printed, so the user sees no message and the loading
                        // indicator is simply removed.
                        e.printStackTrace()
                    } else {
                        // The server message is shown whether or not the login succeeded.
                        ToastUtil.show(result!!.message)
                        if(result.success() && result.data != null && result.data!!.infoList != null){
                            val infoList = result.data!!.infoList
                            // Only the first User in infoList is used; an empty list leaves the
                            // activity open with just the toast.
                            if(infoList != null && infoList.isNotEmpty()){
                                this.onLoginSuccess(infoList[0])
                            }
                        }
                    }
                }
    }

    /**
     * Saves the session and leaves for MainActivity; a null User skips saving but still finishes
     * and navigates.
     */
    private fun onLoginSuccess(data: User?) {
        if (data != null) {
            // tokenID and userId are asserted non-null, so a User missing either throws here
            // before anything is saved.
            token = data.tokenID!!
            App.loginManager.saveUserInfo(data)
            // The push alias is the user ID with dashes removed, e.g. "ab-12-cd" becomes "ab12cd",
            // sent with sequence number 1.
            JPushInterface.setAlias(this, 1, data.userId!!.replace("-", ""))
        }
        finish()
        startActivity(Intent(this, MainActivity::class.java))
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 1) {
            var permitted = true
            // One denied entry is enough to mark the request as refused.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permitted = false
                }
            }
            if (permitted) {    // 申请权限成功
                // Resumes the login that the loginBtn click deferred while waiting for permission.
                this.login()
            } else {
                ToastUtil.show("权限申请失败，请手动授权")
            }
        }
        // Called for every request code, including code 1 after it has been handled above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * Uses the same AppFragmentActivity hosting pattern as the register link, hosting
     * ForgetPasswordFragment with no arguments.
     */
    private fun onForgetPasswordClick(){
        val intent = Intent(this, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, ForgetPasswordFragment::class.java.name)
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
        startActivity(intent)
    }
}
