/*
 * Lists lamp templates by name, each with a checkbox, and keeps a single selection. The row whose
 * position equals lastSelected is shown checked. Tapping any row records its position and
 * refreshes the list, so the previously checked row is rebound unchecked.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.entity.LampTemplateData

class LampTemplateAdapter(context: Context) : ArraysAdapter<LampTemplateData>(context) {
    /**
     * -1 means no row is selected; only the click listener below changes it.
     */
    var lastSelected = -1
        private set

    override fun bindView(view: View, position: Int, data: LampTemplateData) {
        var titleView = view.findViewById<TextView>(R.id.title)
        titleView!!.text = data.modeName
        var checkBox = view.findViewById<CheckBox>(R.id.checkbox)
        checkBox!!.isChecked = position == lastSelected
        view.setOnClickListener(View.OnClickListener {
            var checkBox = view.findViewById<CheckBox>(R.id.checkbox)
            checkBox!!.isChecked = true
            lastSelected = position
            notifyDataSetChanged()
        })
    }

    override fun newView(position: Int, data: LampTemplateData?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.lamp_template_cell_layout, null)
    }
}
