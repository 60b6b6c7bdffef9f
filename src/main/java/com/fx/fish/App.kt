/*
 * Sets up process-wide services when the application starts: screen metrics, a location manager, a
 * login manager, a Picasso instance that downloads through an OkHttp client with an on-disk cache
 * and a network interceptor, and the JPush client. The companion object exposes the context and
 * both managers to the rest of the program, so they can be read only after onCreate has assigned
 * them. A foreground listener ties location updates to the app's visibility, and MultiDex is
 * installed in attachBaseContext, which runs before onCreate.
 */
package com.fx.fish

import android.annotation.SuppressLint
import android.content.Context
import android.support.multidex.MultiDex
import cn.jpush.android.api.JPushInterface
import com.fx.baselibrary.BaseApplication
import com.fx.baselibrary.ext.DelegatesExt
import com.fx.baselibrary.util.Foreground
import com.fx.baselibrary.util.ScreenInfo
import com.fx.baselibrary.util.picasso.MInterceptor
import com.fx.baselibrary.util.picasso.OkHttpDownLoader
import com.fx.fish.utils.LocationManager
import com.fx.fish.utils.LoginManager
import com.squareup.picasso.Picasso
import okhttp3.Cache
import okhttp3.OkHttpClient

class App : BaseApplication() {
    override fun onCreate() {
        super.onCreate()
        // The context is assigned before the other setup steps, so code they reach can already
        // read App.context.
        context = this
        ScreenInfo.initialScreenInfo(this)
        initLocation()
        loginManager= LoginManager()
        // The cache lives in the external cache directory with a limit of Integer.MAX_VALUE bytes,
        // so size-based eviction practically never happens; the network interceptor runs only for
        // requests that actually go to the network, not for cache hits.
        var okHttpClient = OkHttpClient.Builder()
                .addNetworkInterceptor(MInterceptor())
                .cache(Cache(externalCacheDir, Integer.MAX_VALUE.toLong()))
                .build()
        // Picasso allows the singleton to be set only once and before any other Picasso use, so
        // this must stay in Application.onCreate.
        Picasso.setSingletonInstance(Picasso.Builder(this)
                .downloader(OkHttpDownLoader(okHttpClient))
                .build())
        JPushInterface.init(this)
        JPushInterface.setDebugMode(true)
    }

    private fun initLocation() {
        locationManager = LocationManager(this)
        // Each transition into the foreground calls startLocation again, including the first one
        // after launch.
        Foreground.get().addListener(object : Foreground.Listener {

            override fun onBecameForeground() {
                locationManager.startLocation()
            }

            override fun onBecameBackground() {

            }
        })
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    companion object {
        val APP_ID = "YOUR_WECHAT_APP_ID"
        var JPUSH_CONNECT = false
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null
        var locationManager: LocationManager by DelegatesExt.notNullSingleValue()
        var loginManager: LoginManager by DelegatesExt.notNullSingleValue()
    }
}
