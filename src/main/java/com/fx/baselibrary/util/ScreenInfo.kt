/*
 * Captures the display's pixel size and densities into a ScreenInfo, storing width as the shorter
 * side and height as the longer side whatever the current orientation. initialScreenInfo only
 * builds and returns the object. Storing it in instance is left to the caller, and the
 * DelegatesExt delegate governs how that property may be set and read. Setters are private, so the
 * values are fixed once built.
 */
package com.fx.baselibrary.util

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import com.fx.baselibrary.ext.DelegatesExt

/**
 * Singleton Class ScreanInfo
 * save ScreenHeight,ScreenWidth,Screendensity and so on.
 */
class ScreenInfo private constructor() {
    companion object {
        private val TAG = ScreenInfo::class.java.simpleName
        var instance: ScreenInfo by DelegatesExt.notNullSingleValue()
        fun initialScreenInfo(context: Context): ScreenInfo {
            val screenInfo = ScreenInfo()
            val dm = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(dm)
            val screenH = dm.heightPixels
            val screenW = dm.widthPixels
            // A landscape 1920x1080 reading swaps to width 1080 and height 1920; a square screen
            // takes the else branch, and swapping gives the same values there.
            val isPortrait = screenH > screenW
            if (isPortrait) {
                screenInfo.screenWidth = screenW
                screenInfo.screenHeight = screenH
            } else {
                screenInfo.screenWidth = screenH
                screenInfo.screenHeight = screenW
            }
            screenInfo.screenDensity = dm.density
            screenInfo.screenDensitydpi = dm.densityDpi
            screenInfo.scaledDensity = dm.scaledDensity
            // Example: 1080 px at density 2.75 is 392.7, plus 0.5 truncated gives 393 dip.
            screenInfo.screenWidthDip = (dm.widthPixels / screenInfo.screenDensity + 0.5f).toInt()
            screenInfo.screenHeightDip = (dm.heightPixels / screenInfo.screenDensity + 0.5f).toInt()
            return screenInfo
        }
    }

    var screenHeight: Int = 0
        private set
    var screenWidth: Int = 0
        private set
    var screenDensity: Float = 0f
        private set
    var scaledDensity: Float = 0f
        private set
    var screenDensitydpi: Int = 0
        private set
    private var screenWidthDip: Int = 0
    private var screenHeightDip: Int = 0

}
