/*
 * Builds a centered SimpleDialog from input_dialog_layout with a title, an optional text field,
 * and cancel and OK buttons. Both public entry points go through one private builder and differ
 * only in whether the field is shown and what hint it carries.
 */
package com.fx.fish.utils

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.widget.SimpleDialog

object DialogUtils {

    private fun innnershowDialog(context: Context, title: String, showinput: Boolean, hint: String, onClickListener: onClickDialogButton) {
        val dialog = SimpleDialog(context, Gravity.CENTER)
        val inflate = View.inflate(context, R.layout.input_dialog_layout, null)
        // Converts 240 dp to pixels so the dialog keeps a minimum width on every screen density.
        inflate.minimumWidth = DensityUtil.dip2px(240f)
        val dialogTitle = inflate.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.text = title
        val nameEdit = inflate.findViewById<EditText>(R.id.nameEdit)
        if (showinput) {
            nameEdit.hint = hint
            nameEdit.visibility = View.VISIBLE
        } else {
            nameEdit.visibility = View.GONE
            // With the field gone, the title's height from the inflated layout is doubled in
            // place.
            dialogTitle.layoutParams.height = dialogTitle.layoutParams.height * 2
        }
        inflate.findViewById<View>(R.id.dialog_cancel).setOnClickListener { dialog.dismiss() }
        // the dialog closes only when the listener accepts the click
        inflate.findViewById<View>(R.id.dialog_ok).setOnClickListener {
            // The EditText is passed even when hidden. A listener returning false, for example on
            // invalid input, keeps the dialog open.
            if (onClickListener.onClick(nameEdit)) {
                dialog.dismiss()
            }
        }
        dialog.setContentView(inflate)
        dialog.show()
    }

    fun showDialog(context: Context, title: String, onClickListener: onClickDialogButton) {
        innnershowDialog(context, title, false, "", onClickListener)
    }

    fun showInputDialog(context: Context, title: String, hint: String, onClickListener: onClickDialogButton) {
        innnershowDialog(context, title, true, hint, onClickListener)
    }

    /**
     * Callback contract: returning true from onClick dismisses the dialog.
     */
    interface onClickDialogButton {
        fun onClick(v: View): Boolean
    }
}
