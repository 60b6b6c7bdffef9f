/*
 * Base activity that turns on a translucent status bar and creates a SystemBarTintManager in
 * onCreate. It owns a lazily built loading dialog behind showLoading and hideLoading. It also
 * attaches slide animations to every startActivity(Intent) and finish call.
 */
package com.fx.baselibrary.activity

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import com.fx.baselibrary.R
import com.fx.baselibrary.util.SystemBarTintManager
import com.fx.baselibrary.widget.MyProgressDialog

open class BaseActivity : AppCompatActivity() {
    /**
     * This is null until onCreate runs, so subclasses must not read it earlier.
     */
    open protected var mSystemBarTintManager: SystemBarTintManager? = null

    companion object {
        val DEFAULT_REQUEST_CODE = 1005
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    protected fun setTranslucentStatus(on: Boolean) {
        // The flag is added only from KITKAT (guaranteed by the caller) up to and including M. On
        // newer releases this method does nothing.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    /**
     * The dialog is built on first access with this activity as its context. A hideLoading call
     * before any showLoading therefore creates it only to dismiss it.
     */
    private val progressDialog: Dialog by lazy {
        MyProgressDialog.newDialog(this, "加载中", "", true, true, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true)
        }
        mSystemBarTintManager = SystemBarTintManager(this)
    }


    fun showLoading(cancelable: Boolean = true) {
        // Cancelability is updated on every call, even when the dialog is already visible.
        progressDialog.setCancelable(cancelable)
        // The isShowing check keeps repeated showLoading calls from calling show again.
        if (!progressDialog.isShowing) progressDialog.show()
    }

    fun hideLoading() {
        progressDialog.dismiss()
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // The animation is set right after launching, so it applies to the transition into the new
        // activity.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out2)
    }

    override fun finish() {
        super.finish()
        // The reverse slide pairs with the one in startActivity.
        overridePendingTransition(R.anim.slide_left_in2, R.anim.slide_right_out)
    }
}
