/*
 * Gates a screen behind login: each extension asks App.loginManager whether a user is signed in,
 * opens LoginActivity when not, and returns the answer so the caller can stop early.
 */
package com.fx.fish.ext

import android.app.Activity
import android.content.Intent
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.App
import com.fx.fish.activity.LoginActivity

object Ext {

    fun Activity.checkLogin(): Boolean {
        val isLogin = App.loginManager.hasLogin()
        if (!isLogin){
            startActivity(Intent(this, LoginActivity::class.java))
        }
        return isLogin
    }

    fun BaseFragment.checkLogin(): Boolean{
       val activity = this.activity
        val hasLogin = App.loginManager.hasLogin()
        // A detached fragment or a finishing activity gets no login screen, but the call still
        // returns false.
        if (!hasLogin && activity != null && !activity.isFinishing){
            activity.startActivity(Intent(activity,LoginActivity::class.java))
        }
        return hasLogin;
    }
}
