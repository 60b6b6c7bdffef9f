/*
 * Builds the rows for a list of String items for the base ArraysAdapter, each a fault_row_layout
 * view as wide as the screen and 70 dp tall. bindView writes nothing into the row.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo

class FaultListAdapter(context: Context) : ArraysAdapter<String>(context) {

    override fun newView(position: Int, data: String?, parent: ViewGroup?): View {
        val convertView = mInflater.inflate(R.layout.fault_row_layout, null)
        // With a null root the XML root's size is dropped, so the width and height are set here
        // explicitly.
        convertView.layoutParams = AbsListView.LayoutParams(ScreenInfo.instance.screenWidth, DensityUtil.dip2px(70.0f))
        return convertView
    }

    override fun bindView(view: View?, position: Int, data: String?) {

    }
}
