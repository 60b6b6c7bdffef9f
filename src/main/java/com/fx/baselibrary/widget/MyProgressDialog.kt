/*
 * Builds the dialog entirely in code, with no layout resource. A vertical, centered LinearLayout
 * holds a ProgressBar followed by one TextView each for the title and the message. The caller gets
 * the dialog unshown and is responsible for showing and dismissing it.
 */
package com.fx.baselibrary.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/** Loading dialog: a spinner with the title and message below it. */
object MyProgressDialog {
    fun newDialog(context: Context, title: CharSequence?, message: CharSequence?, indeterminate: Boolean,
                  cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // This is 16dp in pixels; at density 2.0 it is 32.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context).apply { isIndeterminate = indeterminate })
            // A null or empty title or message adds no TextView. With both missing, only the
            // spinner shows.
            listOf(title, message).filter { !it.isNullOrEmpty() }.forEach { addView(TextView(context).apply { text = it }) }
        }
        dialog.setContentView(content)
        dialog.setCancelable(cancelable)
        dialog.setOnCancelListener(cancelListener)
        return dialog
    }
}
