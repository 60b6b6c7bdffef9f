/*
 * Makes the weekday chips act as a single choice: a click deselects the chip in the container's
 * tag, then selects and records the clicked one.
 */
package com.fx.fish.fragment

import android.view.View
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.widget.flowlayout.FlowLayout

internal class NewPageWeekDayClickListener(private val action: NewPageShowTimeConfigAction,
                                   private val dialogView: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        // the container's tag holds the currently selected item
        val flowContainer = dialogView.findViewById<FlowLayout>(R.id.flowContainer)
        // The cast needs a tag to be present; NewPageShowTimeConfigAction sets it to the first
        // chip before any chip can be clicked.
        val selectedItem = flowContainer.tag as View
        selectedItem.isSelected = false
        (dialogView.findViewById<FlowLayout>(R.id.flowContainer)).tag = v
        v!!.isSelected = true
    }
}
