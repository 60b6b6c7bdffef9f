package com.fx.baselibrary.util

import android.app.Activity
import android.os.Build
import android.view.View

/** Status bar look of an activity (with a translucent status bar). */
class SystemBarTintManager(@Suppress("UNUSED_PARAMETER") activity: Activity) {
    /** Dark status-bar icons on a light bar (API 23+), light ones otherwise. */
    fun setStatusBarDarkMode(darkMode: Boolean, activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (darkMode) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}
