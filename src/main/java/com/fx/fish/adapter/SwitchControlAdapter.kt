/*
 * List adapter for TimeSetConfig slots. Each row shows a 1-based slot label, the start-end time
 * range and tempNum followed by suffix. Tapping the delete icon passes the row position to the
 * callback set through setonDeleteClickListener.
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

class SwitchControlAdapter(context: Context) : ArraysAdapter<TimeSetConfig>(context) {
    private var mListener: ((position: Int) -> Unit)? = null
    /**
     * Text appended directly after tempNum. It is empty by default.
     */
    var suffix = ""

    override fun newView(position: Int, data: TimeSetConfig?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.switch_control_row_layout, null)
    }

    override fun bindView(view: View, position: Int, data: TimeSetConfig) {
        // The position is 0-based, so row 0 is labelled as slot 1.
        val str = "时段${position + 1} :  "
        view.findViewById<TextView>(R.id.timeView).let {
            it.text = "$str  ${data.startTime}-${data.endTime}  ${data.tempNum}$suffix"
        }
        view.findViewById<ImageView>(R.id.delete).setOnClickListener {
            // The position is captured at bind time. Nothing happens until a listener is set.
            mListener?.invoke(position)
        }
    }

    fun setonDeleteClickListener(listener: (position: Int) -> Unit) {
        mListener = listener
    }
}
