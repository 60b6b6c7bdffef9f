/*
 * Binds Message entries into AppSubTitlePreference rows of a fixed 70dp height. Each row shows a
 * thumbnail when the message has a network URL, plus an unread marker, the title, and the
 * equipment name joined with the send time.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.adapter.ArraysAdapter
import com.fx.baselibrary.util.DensityUtil
import com.fx.fish.entity.Message
import com.fx.fish.utils.CircleTextView
import com.fx.fish.widget.AppSubTitlePreference
import com.squareup.picasso.Picasso

class MessageAdapter(context: Context) : ArraysAdapter<Message>(context) {

    override fun bindView(view: View, position: Int, data: Message) {
        // URLUtil.isNetworkUrl accepts only http and https URLs, so null or other strings take the
        // else branch.
        if (URLUtil.isNetworkUrl(data.thumbnail)){
            picasso.load(data.thumbnail).fit().placeholder(R.drawable.piture).into(view.findViewById(R.id.iconView) as ImageView)
            view.findViewById<ImageView>(R.id.iconView).setBackgroundResource(R.drawable.qianzai)
        }else{
            // Cancelling first stops a pending load, started for this view's previous message,
            // from landing after the image is cleared.
            picasso.cancelRequest(view.findViewById(R.id.iconView) as ImageView)
            view.findViewById<ImageView>(R.id.iconView).setImageDrawable(null)
            view.findViewById<ImageView>(R.id.iconView).setBackgroundResource(R.drawable.qianzai)
        }
        // A READSTATUS of 1 hides the red dot; any other value shows it.
        view.findViewById<CircleTextView>(R.id.redCircle).visibility = if (data.READSTATUS == 1) View.INVISIBLE else View.VISIBLE
        view.findViewById<TextView>(R.id.titleView).setText(data.title)
        view.findViewById<TextView>(R.id.subTitleView).setText(data.equipmentName + " " + data.sendTime)
        // Every row is given full width and the lazily computed 70dp height each time it is bound.
        view.setLayoutParams(AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
    }

    val height: Int by lazy {
        DensityUtil.dip2px(70F)
    }

    override fun newView(position: Int, data: Message?, parent: ViewGroup?): View {
         return AppSubTitlePreference(context)
    }

    val picasso:Picasso by lazy {
        Picasso.with(context)
    }

}
