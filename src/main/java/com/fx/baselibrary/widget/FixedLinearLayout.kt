package com.fx.baselibrary.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout

/** Title bar that stays below the translucent status bar (BaseActivity sets one on API 19-23): it adds the status bar's height on top. */
class FixedLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.M) {
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id > 0) setPadding(paddingLeft, paddingTop + resources.getDimensionPixelSize(id), paddingRight, paddingBottom)
        }
    }
}
