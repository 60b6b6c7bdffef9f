/*
 * Renders lamp view templates as cells with an image and a title, using the same item layout and
 * cell sizing as LampEcologicalSettingMoreAdapter. addData replaces the list and appends a blank
 * entry of type 2. getView loads the THUMBNAIL and TITLE of type 1 entries through Picasso, and
 * shows a fixed icon and fixed label for every other type. Recycled views keep their ViewHolder in
 * the view tag.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.RoundTransform
import com.fx.fish.entity.LampViewTemplate
import com.squareup.picasso.Picasso
import java.util.ArrayList

class LampViewTemplateListAdapter(private  val context:Context,private val selected:LampViewTemplate) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Computed once at construction as the screen width less 76dp, divided by 4; type 1 cells use
     * it for both sides and all other cells use half of it.
     */
    private val width: Int = (ScreenInfo.instance.screenWidth - DensityUtil.dip2px(76F)) / 4
    private val list: MutableList<LampViewTemplate> = mutableListOf()
     val picasso: Picasso by lazy {
        Picasso.with(context)
    }
    /**
     * The appended entry only has its type set, and getView supplies its icon and label, so after
     * this call the list always ends with that entry.
     */
    fun addData(list: List<LampViewTemplate>){
        this.list.clear()
        this.list.addAll(list)
        var data=LampViewTemplate()
        data.type=2
        this.list.add(data)
    }
    override fun getCount(): Int {
       return list.size
    }

    override fun getItem(position: Int): LampViewTemplate {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        val v: View
        val holder: LampViewTemplateListAdapter.ViewHolder
        // New views are inflated only when convertView is null; otherwise the holder saved in the
        // tag is reused.
        if (convertView == null) {
            v = inflater.inflate(R.layout.lamp_view_template_list_item, parent, false)
            holder = LampViewTemplateListAdapter.ViewHolder()
            holder.mIV = v.findViewById<ImageView>(R.id.mIV)
            holder.mTV = v.findViewById<TextView>(R.id.mTV)
            v.tag = holder
        } else {
            v = convertView
            holder = convertView.tag as LampViewTemplateListAdapter.ViewHolder
        }

        if (getItem(position).type == 1) {

            // Layout params are set in both branches because a recycled view may still carry the
            // size set by the other branch.
            var params = holder.mIV!!.layoutParams as LinearLayout.LayoutParams
            params.height = width
            params.width = width
            holder.mIV!!.layoutParams = params

                picasso.load(item.THUMBNAIL).transform(
                    RoundTransform(
                        context,
                        item.THUMBNAIL
                    )
                )
                    .placeholder(R.drawable.piture).into(holder.mIV)
             holder.mTV!!.text = item.TITLE
        } else {
            var params = holder.mIV!!.layoutParams as LinearLayout.LayoutParams
            params.width = width / 2
            params.height = width / 2
            holder.mIV!!.layoutParams = params
            holder.mIV!!.setImageResource(R.drawable.custom_icon)
            // The label is fixed here rather than read from the item, because the appended entry
            // carries no title.
            holder.mTV!!.text = "自定义"
        }
        return v
    }
    private class ViewHolder {
        internal var mIV: ImageView? = null
        internal var mTV: TextView? = null
    }
}
