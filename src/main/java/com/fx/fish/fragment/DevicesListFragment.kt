/*
 * Shows a grid of devices for the group device passed in the arguments, in one of two modes chosen
 * by the "editable" argument. In view mode it lists the group's current equipment under the
 * device's name. In add mode (editable 1) it lists candidate devices, and the activity's right nav
 * text becomes a confirm button that posts the checked devices' ids. On success that button's
 * request finishes the host activity with RESULT_OK. Both network calls deliver on the main thread
 * and check that the activity is still alive before showing results.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.adapter.DeviceListAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class DevicesListFragment : BaseFragment() {

    internal var headerTitle = ""
    internal var editable: Int = 0
    /**
     * Built on first access with editable's value at that moment. The first access comes in
     * onViewCreated after editable is read; reading it earlier would fix the adapter in
     * non-checkable mode.
     */
    private val mAdapter by lazy { DeviceListAdapter(this.activity, this.editable == 1) }
    /**
     * Throws on first use if the arguments lack a DeviceInfo under DEVICE_DATA_KEY. Its
     * userEquipmentId identifies the group in all three API calls.
     */
    private val deviceInfo by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_DATA_KEY) as DeviceInfo }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.group_devices_list_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any value other than 1, including a missing key (default 0), selects view mode.
        this.editable = this.arguments.getInt("editable", 0)
        val window = this.activity.window
        val decorView = window.decorView
        if (this.editable != 1) {
            this.view.findViewById<TextView>(R.id.tipsTitle).visibility = View.GONE
            this.headerTitle = this.deviceInfo.name!!
        } else {
            this.headerTitle = "添加设备"
            decorView.findViewById<TextView>(R.id.navRightText).text = "确认"
            decorView.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
            decorView.findViewById<TextView>(R.id.navRightText).textSize = 15f
            decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
                // Only the keys are used, as adapter positions. For example, keys 0 and 2 whose
                // items have ids 11 and 15 build "11,15" once the trailing comma is dropped; an
                // empty map sends an empty string.
                val idList: Map<Int, Boolean>? = mAdapter.getCheckIds()
                if (idList == null) return@setOnClickListener
                var ids = ""
                for (entry in idList) {
                    val position = entry.key
                    val deviceInfo = mAdapter.getItem(position)
                    ids += "${deviceInfo.userEquipmentId},"
                }
                if (ids.isNotEmpty()) {
                    ids = ids.substring(0, ids.length - 1)
                }
                this.showLoading()
                // singleOrError fails the call unless the source emits exactly one result.
                // doAfterTerminate hides the spinner after either outcome, but only while the
                // activity is alive.
                AppApi.AddEquipmentToGroup(this.deviceInfo.userEquipmentId!!,ids).singleOrError()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doAfterTerminate {
                        if (this.activity != null && !this.activity.isFinishing) {
                            this.hideLoading()
                        }
                    }
                    .subscribe { t, error ->
                        if (this@DevicesListFragment.activity == null || this@DevicesListFragment.activity.isFinishing) {
                            return@subscribe
                        }
                        if (error != null) {
                            Toast.makeText(this@DevicesListFragment.activity, error.message, Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@DevicesListFragment.activity, t.message, Toast.LENGTH_SHORT).show()
                            // The server's message is shown either way; only a success reports
                            // RESULT_OK to the caller and closes the screen.
                            if (t.success()) {
                                this@DevicesListFragment.activity.setResult(Activity.RESULT_OK)
                                this@DevicesListFragment.activity.finish()
                            }
                        }
                    }
            }
        }
        // Runs after both branches so either mode's title reaches the activity's nav bar.
        decorView.findViewById<TextView>(R.id.navTitle).text = this.headerTitle
        decorView.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)

        this.view.findViewById<GridView>(R.id.groupDeviceList).adapter = this.mAdapter
        // The GridView shows empty_tv whenever the adapter holds no items, including before the
        // first response arrives.
        this.view.findViewById<GridView>(R.id.groupDeviceList).emptyView = this.view.findViewById<TextView>(R.id.empty_tv)
        this.getData()
    }

    fun getData() {
        this.showLoading()
        val observable: Observable<BaseResult<DataInfo<DeviceInfo>>>
        // Add mode fetches devices that can still join the group; view mode fetches those already
        // in it.
        if (this.editable == 1) observable = AppApi.PreAddEquipmentToGroup(this.deviceInfo.userEquipmentId!!)
        else observable = AppApi.getGroupEquipment(this.deviceInfo.userEquipmentId!!)
        observable.singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { t, error ->
                if (error != null) error.printStackTrace()
                else if (this@DevicesListFragment.activity != null && !this@DevicesListFragment.activity.isFinishing) {
                    if (t.success()) {
                        val data: DataInfo<DeviceInfo>? = t.data
                        if (data != null) {
                            if (data.dataInfo != null) {
                                // A null data or dataInfo leaves the adapter's previous contents
                                // in place.
                                this@DevicesListFragment.mAdapter.setData(data.dataInfo)
                                this@DevicesListFragment.mAdapter.notifyDataSetChanged()
                            }
                        }
                    } else {
                        ToastUtil.show(t.message)
                    }
                }
                // Reached after success, server failure and error alike, so the loading shown at
                // the start of getData is dismissed on every outcome.
                this@DevicesListFragment.hideLoading()
            }
    }
}
