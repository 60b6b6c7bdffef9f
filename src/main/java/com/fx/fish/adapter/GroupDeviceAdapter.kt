/*
 * Fills a list with one row per DeviceInfo plus a final "add device" cell, and records which
 * device rows the user has unchecked. Until setData runs, getCount gives 1 and only the add cell
 * is drawn. Device rows need setData first because they read data and uncheckedId with !!. getView
 * loads each row's image through Picasso and keeps its checkbox in step with uncheckedId, which
 * callers read through getUnCheckIds.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.fish.entity.DeviceInfo
import com.squareup.picasso.Picasso

class GroupDeviceAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Lazy, so the Picasso instance is only created when a row first loads or cancels an image.
     */
    val picasso: Picasso by lazy { Picasso.with(context) }
    internal var data: MutableList<DeviceInfo>? = null
    internal var inflater:LayoutInflater? = LayoutInflater.from(context)
    internal var onAddDevice : View.OnClickListener? = null
    // positions of the devices the user has unchecked
    internal var uncheckedId:MutableMap<Int,Boolean>? = null
    fun setOnAddDevice(onAddDevice : View.OnClickListener){
        this.onAddDevice = onAddDevice
    }
    /**
     * Returns the same map the checkbox listeners write to; setData swaps in a new map, so a
     * reference taken before that call stops updating.
     */
    fun getUnCheckIds() = uncheckedId
    /**
     * Null becomes an empty list so getItem's !! holds, and the unchecked map is rebuilt because
     * its keys are positions in the previous list.
     */
    fun setData(groups:MutableList<DeviceInfo>?){
        if (groups == null){
            data = ArrayList()
        }else {
            data = groups
        }
        uncheckedId = LinkedHashMap()
    }

    override fun getCount(): Int {
        // One extra cell for the add button: 3 devices give a count of 4, with positions 0 to 2 as
        // devices and 3 as the add cell.
        var count = 1
        data?.let {
            count =  it.size + 1
        }
        return count
    }

    override fun getItem(position: Int): DeviceInfo {
        return data!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater!!.inflate(R.layout.group_device_list_item, parent, false)
            holder = ViewHolder()
            holder.title1 = convertView.findViewById(R.id.title1)
            holder.title2 = convertView.findViewById(R.id.title2)
            holder.deviceImg = convertView.findViewById(R.id.deviceImg)
            holder.checkStatus = convertView.findViewById(R.id.checkStatus)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // the last cell is the "add device" button
        if (position == count-1){
            holder.title1!!.visibility = View.GONE
            holder.title2!!.visibility = View.GONE
            holder.checkStatus!!.visibility = View.GONE
            // A recycled ImageView may still have a device image loading into it; cancelling keeps
            // that load from replacing the plus icon.
            picasso.cancelRequest(holder.deviceImg!!)
            holder.deviceImg!!.setImageResource(R.drawable.jia)
            holder.deviceImg!!.setOnClickListener ( onAddDevice)
        }else {
            holder.title1!!.visibility = View.VISIBLE
            holder.title2!!.visibility = View.VISIBLE
            holder.checkStatus!!.visibility = View.VISIBLE
            holder.deviceImg!!.setOnClickListener (null)
            val item = getItem(position)
            // Null, empty or local paths are not network URLs and get the placeholder; the cancel
            // stops a load started for the view's earlier row.
            if (URLUtil.isNetworkUrl(item.imageUrl)){
                picasso.load(item.imageUrl).into(holder.deviceImg)
            }else{
                picasso.cancelRequest(holder.deviceImg!!)
                holder.deviceImg!!.setImageResource(R.drawable.piture)
            }
            holder.title1!!.text = item.name
            holder.title2!!.text = item.code
            // the previous position's listener must not see this row's state change
            holder.checkStatus!!.setOnCheckedChangeListener(null)
            // Rows start checked; only positions stored in the map show as unchecked.
            holder.checkStatus!!.isChecked = !uncheckedId!!.containsKey(position)
            // Tapping the image flips the checkbox, which fires the listener below and so updates
            // the map too.
            holder.deviceImg!!.setOnClickListener{ _ ->
                holder.checkStatus!!.isChecked = !holder.checkStatus!!.isChecked
            }
            // The listener captures this position: unchecking row 2 stores {2=true}, and checking
            // it again removes the key.
            holder.checkStatus!!.setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked)
                    uncheckedId!![position] = true
                else
                    uncheckedId!!.remove(position)
            }
        }
        return convertView
    }

    inner class ViewHolder{
        internal var title1: TextView? = null
        internal var deviceImg: ImageView? = null
        internal var title2: TextView? = null
        internal  var checkStatus:CheckBox? = null
    }
}
