/*
 * Shows a web page inside a fragment whose whole view is one WebView, loading the "url" argument
 * and styling the hosting activity's title bar from the "titleColor" and "navColor" arguments.
 * onCreateView styles the title bar and returns the WebView. onViewCreated then configures the
 * WebView and loads the URL. A fixed "title" argument, when given, wins over page titles, both
 * when a page reports its title and after a back step. Back presses first walk the WebView
 * history, and return false to the activity once there is nothing left to go back to.
 */
package com.fx.baselibrary.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.fx.baselibrary.BaseApplication
import com.fx.baselibrary.R
import com.fx.baselibrary.activity.CommonFragmentActivity
import com.fx.baselibrary.util.BackCallback

import java.io.File

open class BaseWebViewFragment: BaseFragment(), BackCallback {
    private var mTitle: String? = null
    /**
     * Created on first access, which is normally onCreateView, using the fragment's context;
     * subclasses may override it to supply their own WebView.
     */
    protected open val mWebView: WebView by lazy {WebView(context)}

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupTitleBar()
        return mWebView
    }

    /**
     * Settings and clients are applied before loadUrl so the first load already uses them;
     * arguments is read without a null check, so the fragment must be created with an argument
     * bundle.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        initWebView()
        val url = arguments.getString("url")
        // Stays null when no "title" argument was passed, and then page titles are used instead.
        mTitle = arguments.getString("title")
        Log.d(javaClass.simpleName, url)
        mWebView.loadUrl(url)
    }

    private fun setupTitleBar() {
        // TODO: 可以在子类的onCreateView之前改变fragment的标题栏样式，或者在Fragment中不使用CommonFragmentActivity容器
        if (activity is CommonFragmentActivity) {
            (activity as CommonFragmentActivity).setCustomTitleColor(Color.WHITE)
        }
        // getInt gives 0 for a missing key, so 0 means leave the title text color unchanged.
        val titleColor = arguments.getInt("titleColor")
        if(titleColor != 0) {
            val mainTitle = activity.findViewById<TextView>(R.id.mainTitle)
            mainTitle?.setTextColor(titleColor)
        }
        // findViewById returns null when the activity layout has no such bar; a missing "navColor"
        // gives 0, which is fully transparent.
        val titleBarView = activity.findViewById<View>(R.id.main_titlebar)
        if(titleBarView != null) {
            titleBarView.visibility = View.VISIBLE
            titleBarView.setBackgroundColor(arguments.getInt("navColor"))
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    protected open fun initWebView() {
        val webSetting = mWebView.settings
        webSetting.javaScriptEnabled = true
        webSetting.cacheMode = WebSettings.LOAD_DEFAULT //根据cache-control决定是否从网络上取数据。
        configureAppCache(webSetting)
        configureDOMStorage(webSetting)
        // 设置可以支持缩放
        webSetting.builtInZoomControls = true
        //不显示缩放控件
        webSetting.displayZoomControls = false
        // Together with useWideViewPort this opens pages zoomed out to fit the screen width.
        webSetting.loadWithOverviewMode = true
        webSetting.useWideViewPort = true

        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Alive means the fragment still has an activity and that activity is not
                // finishing; otherwise the title update is skipped.
                val activityIsAlive = with(this@BaseWebViewFragment) {
                    if (activity != null) { // Some calls below require the activity to be valid.
                        if (this.activity.isFinishing) {
                            false
                        } else {
                            true
                        }
                    } else {
                        false
                    }
                }

                if (activityIsAlive) {
                    // Example: with "title" = "Help", every page title is ignored and the activity
                    // keeps "Help".
                    activity.title = mTitle ?: title
                }
            }
        }

        mWebView.webViewClient = object: WebViewClient() {
            // Returning false lets this WebView load every clicked link itself instead of handing
            // it to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                return false
            }
        }
    }

    protected fun configureAppCache(settings: WebSettings) {
        settings.setAppCacheEnabled(true)
        // Directory under the application's private storage, so the path is the same for every
        // instance of this fragment.
        val appCachePath = BaseApplication.instance.getDir("cache", Context.MODE_PRIVATE).path
        ensureExistence(appCachePath)
        settings.setAppCachePath(appCachePath)
    }

    protected fun configureDOMStorage(settings: WebSettings) {
        // support HTML5 storage
        settings.domStorageEnabled = true
        // support HTML5 database storage
        settings.databaseEnabled = true
        val databasePath = BaseApplication.instance.getDir("database", Context.MODE_PRIVATE).path
        settings.databasePath = databasePath
    }

    private fun ensureExistence(cacheDir: String) {
        val folder = File(cacheDir)
        if(!folder.exists()) {
            // The result of mkdirs is not checked.
            folder.mkdirs()
        }
    }

    /**
     * Returns true when a history step was taken, so the caller must not close the screen; false
     * leaves the back press to the activity.
     */
    override fun onBackPressed(): Boolean {
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack()
            activity.title = currentTitle
            return true
        }
        return false
    }

    /**
     * Resolves to the "title" argument when set; otherwise the current history entry's title if
     * history holds more than one entry, else an empty string (e.g. a single loaded page with no
     * title argument gives "").
     */
    val currentTitle: String
        get() {
            var title = ""
            val history = mWebView.copyBackForwardList()

            //当历史条目不止一个时（网页内点击导航）
            if (history != null && history.size > 1) {
                val item = history.getItemAtIndex(history.currentIndex)
                if (item != null) {
                    title = item.title
                }
            }
            return mTitle ?: title
        }
}
