/*
 * Lets the user pick a device to connect, first by brand and then from an expandable list of
 * device types. When the view is created, the brands are loaded and one TextView per brand is
 * built in mBrandRootLayout. The first brand is then selected, which highlights it and fills
 * mAdapter with that brand's groups, all expanded. Tapping a child opens WifiConnectionFragment
 * for a result, and an OK result finishes the host activity. Brand requests share
 * compositeDisposable, so a newer brand tap drops the older request, and deviceGroupList keeps the
 * last reply so list positions can be mapped back to entries.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.adapter.AddDeviceAdapter
import com.fx.fish.entity.DeviceGroup
import com.fx.fish.entity.SimpleItem
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import io.reactivex.android.schedulers.AndroidSchedulers

class AddDeviceFragment : BaseFragment() {

    /**
     * Built on first use with context!!, so it must not be read before the fragment is attached.
     */
    val mAdapter: AddDeviceAdapter by lazy { AddDeviceAdapter(context!!) }
    var inflater: LayoutInflater? = null
    private var deviceGroupList: List<DeviceGroup>? = null
    var brandList: List<DeviceGroup>? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.add_device_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // Kept in a field because the brand reply inflates its brand views with it later.
        inflater = LayoutInflater.from(activity)
        queryBrandList()
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).apply {
            text = "添加设备"
        }
        getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setAdapter(mAdapter)
        // Positions index deviceGroupList in the same order the rows were added to mAdapter; for
        // example, group 1, child 2 is deviceGroupList[1].childList[2].
        getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
            val childList = deviceGroupList?.get(groupPosition)?.childList
            var deviceInfo = childList?.get(childPosition)
            if (deviceInfo != null) {
                startFragmentForResult(WifiConnectionFragment::class.java.name, Bundle().apply {
                    putSerializable(DeviceConnectionFragment.INFO, deviceInfo)
                })
            }
            mAdapter.groupData[groupPosition].let {
                val list = mAdapter.data[it]
                (list?.get(childPosition))
            }
            // Returning true marks the child click as handled.
            true
        }
    }

    private fun queryBrandList(){
        showLoading()
        AppApi.GetEquipment().singleOrError().observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate {
                    // Runs after both success and error, and only touches the views while the
                    // activity is still alive.
                    if (activity != null && !activity!!.isFinishing){
                        getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setEmptyView(getView()!!.findViewById<TextView>(R.id.emptyView))
                        hideLoading()
                    }
                }
                .subscribe { result: BaseResult<DataInfo<DeviceGroup>>?, throwable: Throwable? ->
                    hideLoading()
                    getView() ?: return@subscribe // the screen was left before the answer
                    // When throwable is set the request failed; otherwise result is present and is
                    // checked for success.
                    if (throwable != null)
                        throwable.printStackTrace()
                    else if (result!!.success()) {
                        val data = result.data
                        // A missing or empty brand list leaves the brand bar blank and shows
                        // emptyView instead.
                        if (data == null || data.dataInfo == null || data.dataInfo.isEmpty()) {
                            getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setEmptyView(getView()!!.findViewById<TextView>(R.id.emptyView))
                        } else {
                            brandList = data.dataInfo
                            for (deviceGroup in brandList!!) {
                                val inflate = inflater!!.inflate(R.layout.brand_item_layout, null) as TextView
                                inflate.text = deviceGroup.name
                                // The tag carries the brand's DeviceGroup so selectBrand can read
                                // it back without a lookup.
                                inflate.tag = deviceGroup
                                inflate.setOnClickListener(View.OnClickListener{
                                    selectBrand(inflate)
                                })

                                getView()!!.findViewById<LinearLayout>(R.id.mBrandRootLayout).addView(inflate)
                            }
                            // Selecting the first brand also starts its device query; this branch
                            // runs only with at least one brand, so index 0 exists.
                            val textView = getView()!!.findViewById<LinearLayout>(R.id.mBrandRootLayout).getChildAt(0) as TextView
                            selectBrand(textView)
                        }
                    } else {
                        getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setEmptyView(getView()!!.findViewById<TextView>(R.id.emptyView))
                    }
                }
    }

    /**
     * Colours the tapped view red, resets every other brand view to black, then loads the brand
     * stored in its tag.
     */
    fun selectBrand(textView: TextView){
        textView.setTextColor(ContextCompat.getColor(activity, R.color.color_f84c42))
        for (index in 0 until getView()!!.findViewById<LinearLayout>(R.id.mBrandRootLayout).childCount) {
            val tv = getView()!!.findViewById<LinearLayout>(R.id.mBrandRootLayout).getChildAt(index) as TextView
            if (tv != textView) {
                tv.setTextColor(ContextCompat.getColor(activity, R.color.black))
            }

        }
        val deviceGroup = textView.tag as DeviceGroup
        queryBrandDataById(deviceGroup)
    }

    private fun queryBrandDataById(deviceGroup: DeviceGroup) {
        // Clearing first keeps rows from the previous brand from mixing with the new one.
        mAdapter.data.clear()
        mAdapter.groupData.clear()
        compositeDisposable.clear() // the brand tapped before is no longer answered
        // deviceGroup.id must be non-null, and the request is added to compositeDisposable so the
        // next selection can cancel it.
        compositeDisposable.add(AppApi.getEquipmentData(deviceGroup.id!!).singleOrError().observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showLoading() }
                .doAfterTerminate {
                    if (activity != null && !activity!!.isFinishing){
                        getView()!!.findViewById<ExpandableListView>(R.id.expandedList).setEmptyView(getView()!!.findViewById<TextView>(R.id.emptyView))
                        hideLoading()
                    }
                }
                .subscribe { result: BaseResult<DataInfo<DeviceGroup>>?, throwable: Throwable? ->
                    hideLoading()
                    getView() ?: return@subscribe // the screen was left before the answer
                    if (throwable != null)
                        throwable.printStackTrace()
                    else if (result!!.success()) {
                        val data = result.data
                        Log.e("返回结果：",data.toString())
                        if (data != null) {
                            deviceGroupList = data.dataInfo
                            // Each group becomes one header row whose children map to SimpleItem;
                            // a child's name is required, while a missing image becomes an empty
                            // string.
                            deviceGroupList?.forEach { dGroup ->
                                val listGroup= dGroup.childList?.map { info -> SimpleItem(info.name!!, info.imageUrl ?: "") }
                                mAdapter.addRow(SimpleItem(if (TextUtils.isEmpty(dGroup.equipmentTypeName)) "" else dGroup.equipmentTypeName!!, if (TextUtils.isEmpty(dGroup.imageUrl)) "" else dGroup.imageUrl!!), listGroup?.toMutableList())
                                // This runs after every added group and expands all groups so far;
                                // with three groups, the last pass expands groups 0 to 2.
                                for (index in 0 until mAdapter.groupCount) {
                                    getView()!!.findViewById<ExpandableListView>(R.id.expandedList).expandGroup(index)
                                }
                            }

                        }
                    }
                })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An OK result from the connection screen started by a child tap closes the whole host
        // activity, ending the add flow.
        if (requestCode == BaseFragment.DEFAULT_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            activity.finish()
        }
    }
}
