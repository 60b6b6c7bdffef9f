/*
 * Displays the page named by the "url" extra in a WebView with JavaScript on, and its back button
 * closes the screen.
 */
package com.fx.fish.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.activity.BaseActivity
import kotlinx.android.synthetic.main.activity_web_view.*

open class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mSystemBarTintManager?.setStatusBarDarkMode(true, this)
        setContentView(R.layout.activity_web_view)
        // A launcher must put the address under the "url" key.
        val url = intent.getStringExtra("url")

        mWebView.settings.javaScriptEnabled = true
        mWebView.webChromeClient = WebChromeClient()
        mWebView.loadUrl(url)
        back.setOnClickListener {
            finish()
        }
    }
}
