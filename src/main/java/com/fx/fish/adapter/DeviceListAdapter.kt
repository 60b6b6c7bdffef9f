/*
 * Drives a ListView of DeviceInfo rows in one of two modes fixed at construction. When not
 * editable, tapping a row's image opens that device's screen. When editable, each row shows a
 * checkbox, and the checked positions are collected in checkedId. setData must run before any row
 * is checked, because it creates that map; it also clears earlier selections. getView reuses rows
 * through a ViewHolder kept in the view's tag, then fills the image, name and code and sets the
 * click handlers for the mode.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceHomeFragment
import com.fx.fish.fragment.DevicesListFragment
import com.fx.fish.fragment.HeaterFragment
import com.fx.fish.fragment.LampFragment
import com.fx.fish.fragment.PumpFragment
import com.squareup.picasso.Picasso

class DeviceListAdapter
(private val context: Context, private val editable: Boolean) : BaseAdapter() {
    // Null until setData; getCount treats null as zero rows.
    internal var data: List<DeviceInfo>? = null
    internal var inflater: LayoutInflater? = null
    val picasso: Picasso by lazy {
        Picasso.with(context)
    }
    // Keys are row positions and values are always true, because an unchecked row's key is
    // removed; for example checking rows 0 and 2 and then unchecking 0 leaves {2=true}.
    internal var checkedId: MutableMap<Int, Boolean>? = null

    // Returns the same map the checkbox listeners write into, so later checks show up in it; null
    // before setData.
    fun getCheckIds(): Map<Int, Boolean>? {
        return checkedId
    }

    init {
        this.inflater = LayoutInflater.from(context)
    }

    // A null list becomes an empty one, so getCount returns 0 and getItem is never reached.
    fun setData(groups: List<DeviceInfo>?) {
        if (groups == null) {
            this.data = ArrayList()
        } else {
            this.data = groups
        }
        // A new map on every call drops all earlier selections; LinkedHashMap keeps keys in the
        // order rows were first checked.
        checkedId = LinkedHashMap()
    }

    override fun getCount(): Int {
        return if (data == null) {
            0
        } else data!!.size
    }

    override fun getItem(position: Int): DeviceInfo {
        // Throws if setData was never called or the position is out of range.
        return data!![position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it changes when rows shift.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var v = convertView
        val vh: ViewHolder
        if (v == null) {
            // Inflated against parent so the layout's root params apply, but not attached, because
            // the ListView adds the row itself.
            v = this.inflater!!.inflate(R.layout.group_device_list_item, parent, false)
            vh = ViewHolder()
            vh.title1 = v!!.findViewById(R.id.title1)
            vh.title2 = v.findViewById(R.id.title2)
            vh.deviceImg = v.findViewById(R.id.deviceImg)
            vh.checkStatus = v.findViewById(R.id.checkStatus)
            v.tag = vh
        } else {
            // A reused row gets its cached child views back from the tag.
            vh = v.tag as ViewHolder
        }


        if (!editable) {
            vh.checkStatus!!.visibility = View.GONE
            // The listener captures this call's position, so rebinding a reused row points it at
            // the new item.
            vh.deviceImg!!.setOnClickListener { v -> toConfig(getItem(position)) }
        } else {
            vh.checkStatus!!.visibility = View.VISIBLE
            // Checking records the position and unchecking removes it; this needs checkedId, which
            // only setData creates.
            vh.checkStatus!!.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    checkedId!![position] = true
                } else {
                    checkedId!!.remove(position)
                }
            }
            // A reused row shows this position's own selection, not the one it was bound to before.
            vh.checkStatus!!.isChecked = checkedId!!.containsKey(position)
            // In edit mode, tapping the image toggles the checkbox, which fires the listener above
            // and updates checkedId.
            vh.deviceImg!!.setOnClickListener { v -> vh.checkStatus!!.isChecked = !vh.checkStatus!!.isChecked }

        }
        val item = getItem(position)
        // Any value that is not an http or https URL, null included, shows the bundled
        // placeholder, which also replaces an image left over from a reused row or still loading into it.
        if (URLUtil.isNetworkUrl(item.imageUrl)) {
            picasso.load(item.imageUrl).into(vh.deviceImg)
        } else {
            picasso.cancelRequest(vh.deviceImg!!)
            vh.deviceImg!!.setImageResource(R.drawable.piture)
        }
        vh.title1!!.text = item.name
        // The code is shown as it is, with no parentheses around it.
        vh.title2!!.text = item.code
        return v
    }

    private fun toConfig(item: DeviceInfo) {
        // Throws ClassCastException unless the adapter was built with an Activity.
        val context = context as Activity
        val bundle = Bundle()
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, item)
        // Same type-to-fragment mapping as the home grid; unknown types, null included, do
        // nothing.
        when (item.equipmentTypeId) {
            "0"
            -> {
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DevicesListFragment::class.java.getName())
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                context.startActivity(intent)
            }
        //加热器界面
            "1"
            -> {
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, HeaterFragment::class.java.getName())
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                context.startActivity(intent)
            }
        //泵界面
            "2"
            -> {
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, PumpFragment::class.java.getName())
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                context.startActivity(intent)
            }
        //补光灯
            "3"
            -> {
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, LampFragment::class.java.getName())
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                context.startActivity(intent)
            }
            else
            -> {

            }
        }

    }
    // Filled once when a row is inflated; the fields are nullable and read with !! afterwards.
    inner class ViewHolder internal constructor() {

        internal var checkStatus: CheckBox? = null
        internal var deviceImg: ImageView? = null
        internal var title1: TextView? = null
        internal var title2: TextView? = null
    }
}
