/*
 * Backs a grid of lamp templates. addData replaces the contents and always appends one extra item
 * of type 2. getView renders type 1 items as square images loaded through Picasso, and every other
 * type as a smaller fixed icon. Views are recycled through a ViewHolder kept in the view's tag.
 * The cell size comes from one width value computed once from the screen width.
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
import com.fx.fish.entity.LampTemplateData
import com.squareup.picasso.Picasso
import java.util.ArrayList

class LampEcologicalSettingMoreAdapter(private val mContext: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Cell side in pixels is the screen width minus 76dp, split four ways; for example, a 1080px
     * screen where dip2px(76F) returns 228 gives (1080 - 228) / 4 = 213.
     */
    private val width: Int = (ScreenInfo.instance.screenWidth
            - DensityUtil.dip2px(76F)) / 4
    private val picasso: Picasso by lazy {  Picasso.with(mContext)}
    private val mData = ArrayList<LampTemplateData>()
    /**
     * Null or empty input still leaves a one-item list holding only the appended custom entry, so
     * the count is at least one after any call.
     */
    fun addData(list:List<LampTemplateData>?) {
        mData.clear()
        if (!list.isNullOrEmpty()) {
            mData.addAll(list)
        }
        val data = LampTemplateData().apply {
            type = 2
            modeName = "自定义"
        }
        mData.add(data)
    }
    override fun getCount(): Int {
        return if (mData.isNotEmpty()) mData.size else 0
    }

    override fun getItem(position: Int): LampTemplateData {
        return mData[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = getItem(position)
        val v: View
        val holder: ViewHolder
        // A view is inflated only when there is nothing to recycle; otherwise the holder stored in
        // the tag is reused, so every convertView must have come from this adapter.
        if (convertView == null) {
            v = inflater.inflate(R.layout.lamp_view_template_list_item, parent, false)
            holder = ViewHolder()
            holder.mIV = v.findViewById<ImageView>(R.id.mIV)
            holder.mTV = v.findViewById<TextView>(R.id.mTV)
            v.tag = holder
        } else {
            v = convertView
            holder = convertView.tag as ViewHolder
        }

        // Only type 1 loads a remote image at full cell size. The appended entry and any other
        // type fall to the else branch and get a half-size icon, for example 106px when width is
        // 213.
        if (item.type == 1) {
            var params = holder.mIV!!.layoutParams as LinearLayout.LayoutParams
            params.height = width
            params.width = width
            holder.mIV!!.layoutParams = params
            picasso.load(item.BIGPIC).transform(RoundTransform(mContext, item.BIGPIC))
                .placeholder(R.drawable.piture).into(holder.mIV)
        } else {
            var params = holder.mIV!!.layoutParams as LinearLayout.LayoutParams
            params.width = width / 2
            params.height = width / 2
            holder.mIV!!.layoutParams = params
            holder.mIV!!.setImageResource(R.drawable.custom_icon)
        }
         holder.mTV!!.text = item.modeName
        return v
    }

    private class ViewHolder {
        internal var mIV: ImageView? = null
        internal var mTV: TextView? = null
    }
}
