/*
 * Shows the main device page: an ad carousel, a two-column grid of the user's devices, and two
 * header taps that open the add-device and device-group screens. The ad list is requested once,
 * when the view is created. The device list is requested again on every resume. Both replies come
 * back on the main thread and are dropped if the host activity is already finishing. Both header
 * taps go through open, which hosts the named fragment in AppFragmentActivity.
 */
package com.fx.fish.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.AdPageAdapter
import com.fx.fish.adapter.DeviceHomeAdapter
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The main screen's device page: the ad banner, the user's devices (a tap opens the device's
 * screen), and the ways to add a device and to the device groups.
 */
class DeviceHomeFragment : BaseFragment() {

    companion object {
        /**
         * Argument keys for passing a device's data, its user-equipment id and its config between
         * screens; TemperatureSetFragment reads the id and config under these keys.
         */
        const val DEVICE_DATA_KEY = "device_data_key"
        const val DEVICE_USER_ID_KEY = "device_user_id_key"
        const val DEVICE_CONFIG_DATA_KEY = "device_config_data_key"
    }

    /**
     * Lazy, so the adapter is built on first use in onViewCreated, when the fragment has an
     * activity; touching it before attach would fail on activity!!.
     */
    private val mAdapter by lazy { DeviceHomeAdapter(activity!!) }
    private val mAdAdapter by lazy { AdPageAdapter(activity!!) }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_home_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.add).setOnClickListener { open(AddDeviceFragment::class.java.name) }
        requireView().findViewById<TextView>(R.id.navRightText).setOnClickListener { open(DeviceGroupFragment::class.java.name) }
        requireView().findViewById<RecyclerView>(R.id.mListView).apply {
            layoutManager = GridLayoutManager(context, 2)
            adapter = mAdapter
        }
        requireView().findViewById<ViewPager>(R.id.mViewPager).adapter = mAdAdapter
        // singleOrError takes the one reply the call emits. An empty or multi-item stream arrives
        // as the error e instead.
        AppApi.homeAd().singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                } else if (activity?.isFinishing == false && result.success() && result.data != null) {
                    mAdAdapter.addAll(result.data!!.dataInfo)
                }
            }
    }

    // Every return to this page lists the devices again, so an added, renamed or deleted device shows.
    override fun onResume() {
        super.onResume()
        AppApi.GetUserEquipment().singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, e ->
                if (e != null) {
                    e.printStackTrace()
                } else if (activity?.isFinishing == false && result.success()) {
                    // Clearing before adding makes each resume replace the list rather than append
                    // to it. A successful reply with null data leaves the grid empty.
                    mAdapter.data.clear()
                    result.data?.let { mAdapter.data.addAll(it.dataInfo) }
                    mAdapter.notifyDataSetChanged()
                }
            }
    }

    /**
     * Starts AppFragmentActivity, which is told by class name which fragment to host; no arguments
     * are passed.
     */
    private fun open(fragmentName: String) {
        val intent = Intent(context, AppFragmentActivity::class.java)
        intent.putExtra(BaseConstant.FRAGMENT_NAME, fragmentName)
        // The cast picks the Bundle overload of putExtra, which a bare null could not resolve.
        intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
        startActivity(intent)
    }
}
