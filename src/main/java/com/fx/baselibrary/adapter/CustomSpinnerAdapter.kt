/*
 * Adapts SpinnerItem data to spinner rows: newView inflates a custom_spinner_item row and bindView
 * fills its icon and title from one item.
 */
package com.fx.baselibrary.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.ImageView

import com.fx.baselibrary.R
import com.fx.baselibrary.entity.SpinnerItem

class CustomSpinnerAdapter(context: Context) : ArraysAdapter<SpinnerItem>(context) {


    override fun bindView(view: View, position: Int, data: SpinnerItem) {
        // An icon of 0 or less means no icon, so the image view is collapsed.
        view.findViewById<ImageView>(R.id.icon).visibility = if (data.icon >0) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.icon).setImageResource(data.icon)
        view.findViewById<CheckedTextView>(R.id.title).text= data.text
    }

    override fun newView(position: Int, data: SpinnerItem, parent: ViewGroup): View? {
       // Inflated with no parent, so the row root's layout params are not applied; throws if
       // mInflater is null.
       return mInflater!!.inflate(R.layout.custom_spinner_item,null)
    }

}
