/*
 * Shows the devices in one device group and lets the user rename the group, remove devices from
 * it, or add more. onViewCreated sets up the host activity's nav bar, the confirm button, the
 * rename dialog and the adapter's add callback, then calls getData to fill the grid. Every server
 * call reads the same group from the "deviceInfo" argument, calls showLoading first, receives its
 * result on the main thread, and calls hideLoading only while the activity is still present and
 * not finishing. The add screen is started with request code 1, and a RESULT_OK result from it
 * reloads the list.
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
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.adapter.GroupDeviceAdapter
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.fx.fish.utils.DialogUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class GroupDevicesFragment : BaseFragment() {
    /**
     * Built lazily on first use, so the fragment must be attached to an activity by then or the !!
     * throws.
     */
    private val mAdapter: GroupDeviceAdapter by lazy { GroupDeviceAdapter(activity!!) }

    /**
     * Read lazily from the arguments and cached. It throws if the arguments are missing or hold a
     * different type. The rename path later changes its name in place.
     */
    private val deviceInfo by lazy { arguments!!.getSerializable("deviceInfo") as DeviceInfo }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.group_devices_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "设备组管理"
        decorView.findViewById<TextView>(R.id.navRightText).text = "确认"
        decorView.findViewById<TextView>(R.id.navRightText).setTextColor(Color.parseColor("#393C39"))
        decorView.findViewById<TextView>(R.id.navRightText).textSize = 15f
        decorView.findViewById<ImageView>(R.id.navLeftIcon).setImageResource(R.drawable.icon_back_normal)
        decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // If the adapter's map is null, the confirm button does nothing at all, not even
                // close the screen.
                if (mAdapter.uncheckedId != null) {
                    var ids = ""
                    // The map's keys are used as adapter positions. For example, keys 0 and 2
                    // whose items have userEquipmentId 15 and 27 build "15,27,", which is trimmed
                    // to "15,27" below.
                    for ((key) in mAdapter.uncheckedId!!) {
                        ids += mAdapter.getItem(key).userEquipmentId.toString() + ","
                    }
                    // An empty map sends no request and closes the screen without setting a
                    // result.
                    if (ids.isNotEmpty()) {
                        // Drop the trailing comma
                        ids = ids.substring(0, ids.length - 1)
                        showLoading()
                        // singleOrError makes the call fail if the source emits no item or more
                        // than one item.
                        AppApi.RemoveEquipmentFromGroup(deviceInfo.userEquipmentId!!, ids)
                                .singleOrError()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doAfterTerminate {
                                    // The activity may be gone by the time the response arrives,
                                    // so hideLoading and the toasts are skipped then.
                                    if (activity != null && !activity!!.isFinishing) {
                                        hideLoading()
                                    }
                                }
                                .subscribe(BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> { result, throwable ->
                                    if (activity != null && !activity!!.isFinishing) {
                                        if (throwable != null) {
                                            Toast.makeText(activity, throwable.message, Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                            // The server message is shown in every case, but
                                            // RESULT_OK is set and the screen closed only on
                                            // success. On failure the screen stays open.
                                            if (result.success()) {
                                                activity!!.apply {
                                                    setResult(Activity.RESULT_OK)
                                                    finish()
                                                }
                                            }
                                        }
                                    }
                                })
                    } else {
                        activity!!.finish()
                    }
                }
            }
        })
        getView()!!.findViewById<TextView>(R.id.modifyGroup).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The callback returns false for an empty name. It returns true once the rename
                // request has been sent, before its result is known.
                DialogUtils.showInputDialog(activity!!, "修改分组名称", "组名称", object : DialogUtils.onClickDialogButton {
                    override fun onClick(view: View): Boolean {
                        // The dialog's view is assumed to be an EditText, and the cast throws
                        // otherwise.
                        val groupName = (view as EditText).text.toString()
                        if (TextUtils.isEmpty(groupName)) {
                            ToastUtil.show("组名不能为空")
                            return false
                        }
                        showLoading()
                        AppApi.modifyEquipmentGroup(deviceInfo.userEquipmentId!!, groupName)
                                .singleOrError()
                                .observeOn(AndroidSchedulers.mainThread())
                                .doAfterTerminate {
                                    if (activity != null && !activity!!.isFinishing) {
                                        hideLoading()
                                    }
                                }
                                .subscribe(BiConsumer<BaseResult<DataInfo<Map<*, *>>>, Throwable> { result, throwable ->
                                    if (activity != null && !activity!!.isFinishing) {
                                        if (throwable != null) {
                                            Toast.makeText(activity, throwable.message, Toast.LENGTH_SHORT).show()
                                        } else {
                                            // On success the result is set but the screen stays
                                            // open, so the caller learns of the rename only when
                                            // the user leaves. The cached deviceInfo and the label
                                            // are updated so later views match.
                                            if (result.success()) {
                                                activity!!.apply { setResult(Activity.RESULT_OK) }
                                                deviceInfo.name = groupName
                                                getView()!!.findViewById<TextView>(R.id.groupName).text = deviceInfo.name
                                            }
                                            // The message is shown whether or not the rename
                                            // succeeded.
                                            Toast.makeText(activity, result.message, Toast.LENGTH_SHORT).show()
                                        }

                                    }
                                })
                        return true
                    }
                })
            }
        })
        // Sets the initial label from the argument. After a rename, the success path above keeps
        // it in sync.
        getView()!!.findViewById<TextView>(R.id.groupName).text = deviceInfo.name
        getView()!!.findViewById<GridView>(R.id.groupDeviceList).adapter = mAdapter
        mAdapter.setOnAddDevice(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle = Bundle()
                bundle.putInt("editable", 1)
                // Passes the same group object along with "editable" = 1 to the device-list
                // screen.
                bundle.putSerializable(DeviceHomeFragment.DEVICE_DATA_KEY, deviceInfo)
                val intent = Intent(context, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DevicesListFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                // Request code 1 is the code onActivityResult checks before reloading.
                startActivityForResult(intent, 1)
            }
        })
        getData()
    }

    /**
     * Loads the group's devices and replaces the adapter data. It can run again after the add
     * screen returns, and each run calls showLoading again.
     */
    fun getData() {
        showLoading()
        AppApi.getGroupEquipment(deviceInfo.userEquipmentId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    if (activity != null && !activity!!.isFinishing) {
                        hideLoading()
                    }
                }
                .subscribe(BiConsumer<BaseResult<DataInfo<DeviceInfo>>, Throwable> { result, throwable ->
                    if (throwable != null) {
                        // A failed load is only printed, so the user sees no message, and the grid
                        // keeps whatever data it already had.
                        throwable.printStackTrace()
                    } else {
                        if (activity != null && !activity!!.isFinishing) {
                            if (result.success()) {
                                // The adapter is updated only when the call succeeds and both data
                                // and dataInfo are non-null. Otherwise the grid is left unchanged.
                                if (result.data != null && result.data!!.dataInfo != null) {
                                    mAdapter.setData(result.data!!.dataInfo!!)
                                    mAdapter.notifyDataSetChanged()
                                }
                            } else {
                                // A non-success result shows the server message instead of
                                // changing the grid.
                                ToastUtil.show(result.message)
                            }
                        }

                    }
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the add-device screen started above triggers a reload. A
        // cancel or any other request code leaves the list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getData()
        }
    }
}
