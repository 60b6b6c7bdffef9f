/*
 * Updates the selected-temperature label as the seek bar moves. Progress 12, for example, shows
 * 35, the last label in the dialog's row. Touch start and stop are ignored.
 */
package com.fx.fish.fragment

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.asiasofti.zhiyu.R

internal class NewPageTemperatureSeekBarListener(private val action: NewPageShowTimeConfigAction
    , private val dialogView: View) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val switchSelectedTemperatureView: TextView = dialogView.findViewById(R.id.switchSelectedTemperatureView)
        // progress 0 stands for 23 degrees
        switchSelectedTemperatureView.text = action.fragment.getString(R.string
            .selected_temperature, progress + 23)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

}
