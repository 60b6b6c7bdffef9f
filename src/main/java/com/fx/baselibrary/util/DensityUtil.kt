/*
 * Converts between dp and pixels using the application's display density, adding 0.5 before
 * truncation to round; for example, 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
 */
package com.fx.baselibrary.util

import com.fx.baselibrary.BaseApplication

object DensityUtil {
    fun dip2px(dpValue: Float): Int {
        val scale = BaseApplication.instance.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun px2dip(pxValue: Float): Int {
        val scale = BaseApplication.instance.resources.displayMetrics.density
        return (pxValue / scale + 0.5f).toInt()
    }
}
