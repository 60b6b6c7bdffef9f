/*
 * Shows lamp time-slot settings, one row per TimeSetConfig, with its time range and R, G, B and W
 * values. Taps on a row's delete icon are reported by position to a single callback set through
 * setonDeleteClickListener.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.entity.TimeSetConfig

class LampConfigAdapter(context: Context): ArraysAdapter<TimeSetConfig>(context) {

    /**
     * The callback holds at most one listener. Setting a new one replaces the old.
     */
    private var mListener: ((position: Int)->Unit)? = null

    override fun bindView(view: View, position: Int, data: TimeSetConfig) {
        // Slots are labelled from 1, so position 0 is shown as slot 1.
        val tip = "时段" + (position + 1) + ": "
        (view.findViewById(R.id.timeView) as TextView).text = tip + "  " + data.startTime + "-" + data.endTime
        (view.findViewById(R.id.value) as TextView).text = "R:" + data.r + "   G:" + data.g + "    B:" + data.b + "   W:" + data.w
        (view.findViewById(R.id.delete) as ImageView).setOnClickListener{
            // A tap does nothing until a listener is set. The listener receives the position
            // captured when this row was bound.
            mListener?.invoke(position)
        }
    }

    override fun newView(position: Int, data: TimeSetConfig?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.lamp_config_cell_layout, null)
    }

    fun setonDeleteClickListener(listener: (position: Int)->Unit){
        mListener = listener
    }
}
