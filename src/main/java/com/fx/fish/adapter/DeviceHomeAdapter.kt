/*
 * Shows DeviceInfo records in a RecyclerView, each cell with an optional network image, the device
 * name and its code in parentheses, and opens a screen for that device when the cell is tapped.
 * Callers fill the public data list and then notify the adapter. onBindViewHolder fills a cell
 * from data[position] and sets a click that hands the record to toConfig. toConfig puts the record
 * in a Bundle and starts AppFragmentActivity with the fragment chosen by equipmentTypeId. The
 * context must be an Activity, since toConfig casts it.
 */
package com.fx.fish.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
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

class DeviceHomeAdapter(val context: Context) : RecyclerView.Adapter<DeviceHomeAdapter.ViewHolder>() {
    val picasso: Picasso by lazy {
        Picasso.with(context)
    }
    /**
     * Rows in display order; getItemCount reads its size, so changes here only show after the
     * adapter is notified.
     */
    val data = ArrayList<DeviceInfo>()
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): DeviceHomeAdapter.ViewHolder {
        // With a null root the layout's own root width and height attributes are not applied, so
        // the layout manager gives the cell its default params.
        return ViewHolder(View.inflate(context, R.layout.device_home_cell, null))
    }
    override fun onBindViewHolder(holder: DeviceHomeAdapter.ViewHolder, position: Int) {
        val view = holder.itemView
        val itemData = data[position]
        //获取背景图片
        if (URLUtil.isNetworkUrl(itemData.imageUrl)) {
            // Only http or https URLs are loaded into the cell's imageView.
            picasso.load(itemData.imageUrl).into(view.findViewById<ImageView>(R.id.imageView))
        } else {
            // A null, empty or non-network imageUrl loads nothing: a picture left from a reused cell
            // (or still loading into it) is dropped, and the whole cell's background is made
            // transparent instead.
            picasso.cancelRequest(view.findViewById<ImageView>(R.id.imageView))
            view.findViewById<ImageView>(R.id.imageView).setImageDrawable(null)
            view.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        //获取主标题
        val titleView = view.findViewById<TextView>(R.id.titleView)
        titleView.text = itemData.name


        //获取副标题
        val idView = view.findViewById<TextView>(R.id.idView)
        // For example code "A01" shows as "(A01)", and a null code shows as "(null)".
        idView.text = String.format("(%s)", itemData.code)

        // The lambda captures this bind's record, so a recycled holder that is bound again gets
        // the new row's record.
        view.setOnClickListener {
            toConfig(itemData)
        }
    }

    private fun toConfig(item: DeviceInfo) {
        // Throws ClassCastException if the adapter was built with a context that is not an
        // Activity.
        val context = context as Activity
        val bundle = Bundle()
        // This compiles only because DeviceInfo is Serializable; the target fragment gets the
        // whole record under DEVICE_DATA_KEY.
        bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, item)
        // "0" opens DevicesListFragment, "1" HeaterFragment, "2" PumpFragment and "3"
        // LampFragment; any other value, null included, falls to else and the tap does nothing.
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

    /**
     * The holder caches no child views, so every bind looks them up again with findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    }
}
