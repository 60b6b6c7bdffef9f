package com.fx.baselibrary.widget

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window

/** Dialog without a title that shows its content view at the given gravity. */
open class SimpleDialog(context: Context, gravity: Int) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setGravity(gravity)
        window?.setBackgroundDrawable(ColorDrawable(0))
    }

    /** Lets the content take the whole width of the screen. */
    fun fullScreen() {
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
