/*
 * Application subclass that publishes itself through a companion property, then sets up ScreenInfo
 * and Foreground once at startup.
 */
package com.fx.baselibrary

import android.app.Application
import com.fx.baselibrary.ext.DelegatesExt
import com.fx.baselibrary.util.Foreground
import com.fx.baselibrary.util.ScreenInfo

open class BaseApplication : Application() {
    companion object {
        var instance: BaseApplication  by DelegatesExt.notNullSingleValue()
    }

    override fun onCreate() {
        super.onCreate()
        // This is set before the next two lines so that Foreground.init gets it, and so that
        // default arguments elsewhere, such as in BaseConstant, can use it.
        instance = this
        ScreenInfo.instance = ScreenInfo.initialScreenInfo(this)
        Foreground.init(instance)
    }

    override fun onLowMemory() {
        super.onLowMemory()

    }
}
