/*
 * Backs an expandable list of SimpleItem groups, each with an optional list of SimpleItem
 * children. addRow appends a group, stores its children in a map keyed by that group, and
 * refreshes the list. Child counts and lookups then go from group position to the group item, and
 * from there into the map. Group and child rows are new AppPreference views built on every call.
 * Their icons come from one lazily created Picasso instance, and every id is simply its position.
 */
package com.fx.fish.adapter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.fish.entity.SimpleItem
import com.fx.fish.widget.AppPreference
import com.squareup.picasso.Picasso

class AddDeviceAdapter(val context: Context) : BaseExpandableListAdapter() {

    /**
     * Groups in display order; every group and child position is resolved through this list.
     */
    var groupData = mutableListOf<SimpleItem>()

    /**
     * Children are found by the group item as a map key, so lookup uses SimpleItem's equals and
     * hashCode. If addRow gets two equal groups, both positions share the last stored child list.
     */
    var data = mutableMapOf<SimpleItem, MutableList<SimpleItem>>()

    fun addRow(group: SimpleItem, child: MutableList<SimpleItem>? ) {
        groupData.add(group)
        // A null or empty child list creates no map entry, so getChildrenCount reports 0 for that
        // group. An entry already stored under an equal key stays in place.
        if(child!=null && !child.isEmpty()){
            data[group] = child
        }
        notifyDataSetChanged()
    }

    override fun getGroup(groupPosition: Int): SimpleItem {
        return groupData.get(groupPosition)
    }

    /**
     * Created on first use and shared by group and child rows.
     */
    private val picasso by lazy {
        Picasso.with(context)
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val pref = AppPreference(context)
        // Each group row is 44dp high and spans the full screen width.
        pref.setLayoutParams(AbsListView.LayoutParams(ScreenInfo.instance.screenWidth, DensityUtil.dip2px(44f)))
        val simple = getGroup(groupPosition)
        val params = pref.iconView.layoutParams
        params.width = DensityUtil.dip2px(20f)
        params.height = DensityUtil.dip2px(20f)
        pref.iconView.scaleType = ImageView.ScaleType.FIT_XY
        pref.titleView.text = simple.title
        // The arrow icon points one way when expanded (-90°) and the opposite way when collapsed
        // (90°).
        pref.moreIconView.rotation = if (isExpanded) -90f else 90f
        pref.setBackgroundColor(Color.WHITE)
        // A missing iconUrl loads the transparent drawable, so the 20dp icon slot stays empty.
        if(!TextUtils.isEmpty(simple.iconUrl)){
            picasso.load(simple.iconUrl).into(pref.iconView)
        }else{
            picasso.load(com.fx.baselibrary.R.drawable.transparent).into(pref.iconView)
        }
        return pref
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val c = data[getGroup(groupPosition)]
        // Groups without a map entry report 0 children.
        return c?.size ?: 0
    }

    override fun getChild(groupPosition: Int, childPosition: Int): SimpleItem {
        // The !! throws for a group without children, so childPosition must stay below
        // getChildrenCount for that group.
        return data[getGroup(groupPosition)]!![childPosition]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val pref = getChildView()
        val simple = getChild(groupPosition, childPosition)
        pref.titleView.text = simple.title
        if(!TextUtils.isEmpty(simple.iconUrl)){
            // The launcher icon is shown while the remote icon loads, and also when there is no
            // iconUrl.
            picasso.load(simple.iconUrl).placeholder(R.mipmap.ic_launcher).into(pref.iconView)
        }else{
            picasso.load(R.mipmap.ic_launcher).into(pref.iconView)
        }
        return pref
    }

    /**
     * Builds a child row: no arrow, the child background, a 20dp icon and a 34dp left padding that
     * indents it under its group.
     */
    private fun getChildView(): AppPreference {
        val view = AppPreference(context)
        view.setLayoutParams(AbsListView.LayoutParams(ScreenInfo.instance.screenWidth, DensityUtil.dip2px(44f)))
        view.moreIconView.visibility = View.GONE
        view.setBackgroundResource(R.drawable.custom_child_item_bg)
        val iconParams = view.iconView.layoutParams
        iconParams.width = DensityUtil.dip2px(20f)
        iconParams.height = DensityUtil.dip2px(20f)
        view.iconView.scaleType = ImageView.ScaleType.FIT_XY
        view.iconView.setBackgroundResource(R.color.transparent)
        view.iconView.setImageResource(R.mipmap.ic_launcher)
        view.setPadding(DensityUtil.dip2px(34f), 0, 0, 0)
        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupCount(): Int {
        return groupData.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }
}
