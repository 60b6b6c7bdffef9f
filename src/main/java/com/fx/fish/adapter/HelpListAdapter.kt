/*
 * Lists HelpListItem titles. newView inflates one help_list_item_layout row, and bindView sets the
 * item's title into it, following ArraysAdapter's pattern.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.fish.entity.HelpListItem

class HelpListAdapter(context: Context): ArraysAdapter<HelpListItem>(context) {

    override fun bindView(view: View, position: Int, data: HelpListItem) {
        (view.findViewById(R.id.titleView) as TextView).text = data.title
    }

    override fun newView(position: Int, data: HelpListItem?, parent: ViewGroup?): View {
        return mInflater.inflate(R.layout.help_list_item_layout, null)
    }
}
