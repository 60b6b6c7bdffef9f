/*
 * Shows a splash advertisement with a countdown skip button, then sends the user on. onCreate
 * fetches the ad, and when the request ends the handler starts ticking once per second. jumpPage
 * picks the next screen when the count runs out, when the skip button is tapped, or when no usable
 * ad arrives. First launch goes to the guide and a logged-out user goes to login. A logged-in user
 * first has the token renewed, and the listener then opens the main screen; the handler, the
 * countdown and the url field are shared by these steps on the main thread.
 */
package com.fx.fish.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.asiasofti.zhiyu.R
import com.example.shop.network.AppApiManager
import com.fx.baselibrary.activity.BaseActivity
import com.fx.baselibrary.ext.Preference
import com.fx.fish.App
import com.fx.fish.entity.User
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.ResetTokenHttp
import com.fx.fish.utils.ResetTokenListener
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers

open class AdvertisingActivity : BaseActivity() {
    val TOAST = 2
    /**
     * Backed by stored preferences under the key "token", so writing it persists the renewed
     * token.
     */
    var token: String by Preference("token", "")
    /**
     * Receives the token renewal result; error code A00005 sends the user to login, and other
     * errors are posted to the handler as a toast message instead of being shown here.
     */
    private val resetTokenListener = object : ResetTokenListener {
        override fun OnError(errorCode: String?, errorMsg: String?) {
            if (!TextUtils.isEmpty(errorCode) && "A00005" == errorCode) {
                startActivity(Intent(this@AdvertisingActivity, LoginActivity::class.java))
                finish()
            } else {
                val msg = mHandler.obtainMessage(TOAST, errorMsg)
                mHandler.sendMessage(msg)
            }
        }

        override fun onResponse(response: String?) {
            // Only tokenID is used from the response; the other profile fields are copied from the
            // stored user, which must exist because every access is non-null asserted.
            val user: User = AppApiManager.gson.fromJson(response, User::class.java)
            token = user.tokenID!!
            // The response only carries the new token; the rest of the profile comes from the stored user
            user.loginType = App.loginManager.userInfo!!.loginType
            user.realName = App.loginManager.userInfo!!.realName
            user.userId = App.loginManager.userInfo!!.userId
            user.createTime = App.loginManager.userInfo!!.createTime
            user.nickName = App.loginManager.userInfo!!.nickName
            user.mobile = App.loginManager.userInfo!!.mobile
            user.photoUrl = App.loginManager.userInfo!!.photoUrl
            user.email = App.loginManager.userInfo!!.email
            user.userName = App.loginManager.userInfo!!.userName
            App.loginManager.saveUserInfo(user)
            // The push alias is the user id with every hyphen removed.
            JPushInterface.setAlias(this@AdvertisingActivity, 1, user.userId!!.replace("-", ""))

            val intent = Intent(this@AdvertisingActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    var url: String? = null
    /**
     * Seconds left on the skip label; getAdvertising resets it to 5 before the countdown starts.
     */
    var time = 1000
    internal val mHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            // Each tick shows the current count, decrements it and schedules the next tick one
            // second later; with time at 5 the label shows 5 down to 0, and the seventh tick,
            // finding -1, calls jumpPage.
            if (msg!!.what == updateTime) {
                if (time >= 0) {
                    findViewById<TextView>(R.id.mSkipButton).setText("跳过$time")
                    --time
                    this.sendEmptyMessageDelayed(updateTime, 1000)
                } else {
                    // Skipped once finishing, so a late tick does not navigate a second time.
                    if (!this@AdvertisingActivity.isFinishing) {
                        jumpPage()
                    }
                }
            } else if (msg.what == TOAST) {
                val text = msg.obj.toString()
                Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
            }

        }
    }

    /**
     * Decides the next screen: on first launch it clears the flag and opens the guide; otherwise
     * login state chooses between login and a token renewal whose listener opens the main screen.
     */
    internal fun jumpPage() {
        val preference = getSharedPreferences("fish_cache", Context.MODE_PRIVATE)
        val isFirstStart = preference.getBoolean("is_first_start", true)
        if (isFirstStart) {
            val editor: SharedPreferences.Editor = preference.edit()
            editor.putBoolean("is_first_start", false)
            // commit writes synchronously, so the flag is stored before this activity finishes.
            editor.commit()
            mHandler.removeMessages(updateTime)

            startActivity(Intent(this, NewbieGuideActivity::class.java))
            finish()
        } else {
            val hasLogin = App.loginManager.hasLogin()
            if (!hasLogin) {
                startActivity(Intent(this@AdvertisingActivity, LoginActivity::class.java))
            }
            // A logged-in user stays on this screen until the renewal listener starts the next
            // screen and finishes it.
            if (hasLogin) {
                resetToken()
            } else {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSystemBarTintManager?.also {
            it.setStatusBarDarkMode(true, this)
        }

        setContentView(R.layout.advertising_layout)
        // Skipping cancels pending ticks first, so the countdown cannot call jumpPage again.
        findViewById<TextView>(R.id.mSkipButton).setOnClickListener {
            mHandler.removeMessages(updateTime)
            jumpPage()
        }
        findViewById<ImageView>(R.id.mAdvertisingImage).setOnClickListener {
            // Tapping the ad opens its link only when one was returned, and it stops the countdown
            // so that onResume can restart it on return.
            if (!url.isNullOrEmpty()) {
                mHandler.removeMessages(updateTime)
                val bundle = Bundle()
                bundle.putString("url", url)
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtras(bundle)
                startActivity(intent)
            }
        }

        getAdvertising()
    }

    /**
     * Counts resumes; the first one, right after onCreate, is skipped because getAdvertising
     * starts the countdown itself.
     */
    private var resumeIndex = 0
    var updateTime = 0
        private set
    override fun onResume() {
        super.onResume()
        if (resumeIndex >= 1) {
            // On returning to this screen, for example from the ad's web page, ticking restarts
            // from the remaining time; a tick still pending (the screen only paused) is replaced, not doubled.
            mHandler.removeMessages(updateTime)
            mHandler.sendEmptyMessageDelayed(updateTime, 1000)
        }
        resumeIndex++
    }

    private fun getAdvertising() {
        // doOnEvent runs on success and on failure before the result is handled, so the countdown
        // starts once the request ends and the no-ad branches below can cancel it; a failed
        // request only prints the error and relies on that countdown.
        AppApi.getAdvertising().singleOrError().observeOn(AndroidSchedulers.mainThread())
            .doOnEvent { _, _ ->
                hideLoading()
                time = 5
                mHandler.sendEmptyMessage(updateTime)
            }
            .subscribe { result, e ->
                e?.printStackTrace()
                result?.also {
                    if (it.success()) {
                        val imageurl = it.imageurl
                        url = it.url
                        // An empty image url, like an unsuccessful result, skips the ad and jumps
                        // at once.
                        if (!imageurl.isNullOrEmpty()) {
                            Picasso.with(this@AdvertisingActivity).load(imageurl).into(findViewById<ImageView>(R.id.mAdvertisingImage))
                        } else {
                            mHandler.removeMessages(updateTime)
                            jumpPage()
                        }
                    } else {
                        mHandler.removeMessages(updateTime)
                        jumpPage()
                    }
                }
            }
    }

    private fun resetToken() {
        val resetTokenHttp = ResetTokenHttp()
        resetTokenHttp.resetToken(resetTokenListener)
    }
}
