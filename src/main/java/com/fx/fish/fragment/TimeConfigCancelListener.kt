/*
 * Closes the given dialog on click.
 */
package com.fx.fish.fragment

import android.view.View
import com.fx.baselibrary.widget.SimpleDialog

class TimeConfigCancelListener(private val dialog: SimpleDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
