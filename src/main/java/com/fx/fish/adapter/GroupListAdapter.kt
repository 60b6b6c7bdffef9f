/*
 * Shows device groups by name, each with a delete icon. Tapping the icon opens a confirm dialog
 * through DialogUtils. Confirming calls AppApi.delEquipmentGroup with the row's userEquipmentId
 * and handles the single reply on the main thread. When devicegroupFragment is set, it shows and
 * hides the loading state and reloads the list with getData after a successful delete. Every reply
 * or error ends in a toast.
 */
package com.fx.fish.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.fragment.DeviceGroupFragment
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.DialogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class GroupListAdapter(internal var context: Context) : BaseAdapter() {
    internal var groups: MutableList<DeviceInfo>? = null
    internal var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Optional; while null, deletes still run but show no loading state and trigger no reload.
     */
    internal var devicegroupFragment: DeviceGroupFragment? = null
    fun setData(groups: MutableList<DeviceInfo>?) {
        if (groups == null) {
            this.groups = ArrayList()
        } else {
            this.groups = groups
        }
    }

    override fun getCount(): Int {
        // Zero rows until setData has been called.
        return groups?.size ?: 0
    }

    override fun getItem(position: Int): DeviceInfo {
        return groups!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.device_group_list_item, parent, false)
            holder = ViewHolder()
            holder.groupName = convertView.findViewById(R.id.groupName)
            holder.deleteGroup = convertView.findViewById(R.id.deleteGroup)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        val item = getItem(position)
        holder.groupName!!.text = item.name
        // The listener is set again on every bind, so a recycled row always deletes the group it
        // now shows.
        holder.deleteGroup!!.setOnClickListener {
            DialogUtils.showDialog(context, "确定删除" + item.name, object : DialogUtils.onClickDialogButton {
                override fun onClick(view: View): Boolean {
                    if (devicegroupFragment != null){
                        devicegroupFragment!!.showLoading()
                    }
                    // Throws if the group has no userEquipmentId; singleOrError turns the stream
                    // into a Single that fails unless exactly one item arrives.
                    AppApi.delEquipmentGroup(item.userEquipmentId!!)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(BiConsumer<BaseResult<DataInfo<Map<*, *>>>?, Throwable?> { result: BaseResult<DataInfo<Map<*, *>>>?, throwable: Throwable? ->
                            if (devicegroupFragment != null){
                                devicegroupFragment!!.hideLoading()
                            }
                            // The BiConsumer gets either a result or a throwable; on failure only
                            // the error message is shown.
                            if (throwable != null) {
                                Toast.makeText(context, throwable.message, Toast.LENGTH_SHORT).show()
                            } else {
                                // reload the group list after a successful delete
                                if (result!!.success()) {
                                    if (devicegroupFragment != null){
                                        devicegroupFragment!!.getData()
                                    }
                                }
                                // The server message is shown whether or not the delete succeeded.
                                Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
                            }
                        })
                    return true
                }
            })
        }
        // Safe to unwrap here, since the view was either passed in or inflated above.
        return convertView!!
    }

    private inner class ViewHolder {
        internal var groupName: TextView? = null
        internal var deleteGroup: ImageView? = null
    }
}
