/*
 * Shows the device groups from AppApi in a pull-to-refresh list, lets the user add a group through
 * an input dialog, and opens GroupDevicesFragment inside AppFragmentActivity for a tapped group.
 * getData is the one reload path, called when the view is created, on pull-down, after a group is
 * added, and when the child screen returns RESULT_OK. Responses are observed on the main thread,
 * and views are only touched after checking that the activity still exists and is not finishing.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.GroupListAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.DialogUtils

import `in`.srain.cube.views.ptr.PtrClassicFrameLayout
import `in`.srain.cube.views.ptr.PtrDefaultHandler
import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

/**
 *  设备组管理
 */
class DeviceGroupFragment : BaseFragment() {

    private val mAdapter by lazy { GroupListAdapter(activity!!) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_device_group, container, false)
    }

    /**
     * The title bar views are found in the activity's decorView, not in this fragment's layout, so
     * they belong to the host activity.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = activity!!.window.decorView
        root.findViewById<TextView>(R.id.navTitle).text = "设备组管理"
        root.findViewById<TextView>(R.id.navRightText).text = "新增组"
        root.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
        root.findViewById<TextView>(R.id.navRightText).textSize = 15f
        root.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)

        root.findViewById<TextView>(R.id.navRightText).setOnClickListener {
//             新增组操作
            DialogUtils.showInputDialog(activity!!, "请输入组名称", "组名称", object : DialogUtils.onClickDialogButton {
                // An empty name shows a toast and returns false without sending a request;
                // otherwise the request starts and the method returns true.
                override fun onClick(v: View): Boolean {
                    val groupName = (v as EditText).text.toString()
                    if (TextUtils.isEmpty(groupName)) {
                        ToastUtil.show("组名不能为空")
                        return false

                    }
                    showLoading()

                    // singleOrError turns the stream into a Single, so the BiConsumer gets either
                    // a result or an error. After a successful add, getData reloads the list. The
                    // server message is toasted whether or not the add succeeded.
                    AppApi.addEquipmentGroup(groupName).singleOrError().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(BiConsumer { result: BaseResult<DataInfo<Map<*, *>>>?, error: Throwable? ->
                                if (activity != null && !activity!!.isFinishing) {
                                    if (error != null) {
                                        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                                    } else {
                                        if (result!!.success()) {
                                            getData()
                                        }
                                        Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                                // This runs outside the activity check, so loading is hidden even
                                // when the activity is gone.
                                hideLoading()
                            })
                    return true
                }
            })

        }
        // Keeps the header visible while loading; refreshComplete in getData collapses it.
        view!!.findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).isKeepHeaderWhenRefresh = true
        view.findViewById<PtrClassicFrameLayout>(R.id.ptr_frame)
                .setPtrHandler(object : PtrHandler {
                    override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                        // The list view itself is checked, so a pull starts a refresh only when
                        // the list is scrolled to the top.
                        return PtrDefaultHandler.checkContentCanBePulledDown(frame, view.findViewById(R.id.list), header)
                    }

                    override fun onRefreshBegin(frame: PtrFrameLayout?) {
                        getData()
                    }

                })
        mAdapter.devicegroupFragment = this
        view.findViewById<ListView>(R.id.list).adapter = mAdapter
        // The tapped DeviceInfo is passed under the key "deviceInfo" with request code 1, the code
        // onActivityResult watches for.
        view.findViewById<ListView>(R.id.list).setOnItemClickListener { parent, view, position, id ->
            // 带入到 管理设备页面
            val d = mAdapter.getItem(position)
            val b = Bundle()
            b.putSerializable("deviceInfo", d)
            val i = Intent(context, AppFragmentActivity::class.java)
            i.putExtra(BaseConstant.FRAGMENT_NAME, GroupDevicesFragment::class.java.name)
            i.putExtra(BaseConstant.FRAGMENT_BUNDLE, b)
            startActivityForResult(i, 1)
        }
        getData()

    }

    /**
     * Shows loading and fetches the group list; the adapter is replaced only when the response
     * succeeds and carries dataInfo.
     */
    fun getData() {
        showLoading()
        AppApi.GetEquimentGroupList().singleOrError().observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    if (null == activity || activity!!.isFinishing) return@doAfterTerminate
                    view!!.findViewById<PtrClassicFrameLayout>(R.id.ptr_frame).refreshComplete()
                    hideLoading()

                }.subscribe(BiConsumer { result: BaseResult<DataInfo<DeviceInfo>>?, error: Throwable? ->
                    if (error != null) {
                        error.printStackTrace()
                    } else {
                        // Skips all adapter work if the user left while the request was in flight.
                        if (null == activity || activity!!.isFinishing) return@BiConsumer

                        if (result!!.success()) {
                            val d = result.data
                            // Missing data keeps the previous rows; notifyDataSetChanged still
                            // runs, even for an unsuccessful result.
                            if (d != null && d.dataInfo != null) {
                                mAdapter.setData(d.dataInfo)
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }


}
