/*
 * Opens a name-edit dialog for DeviceDetailFragment, prefilled with the current device name. A
 * non-empty name is sent to the server. While the request runs, the dialog is closed and a loading
 * indicator is shown. The server's message is shown either way, and on success the name label is
 * updated in place without reloading the detail.
 */
package com.fx.fish.fragment

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.example.shop.network.BaseResult
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.utils.AppApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

internal class RenameDeviceClickListener(// 修改设备名称
    private val fragment: DeviceDetailFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        // Nothing happens until the device detail has loaded, since the dialog is prefilled from
        // it.
        if (fragment.deviceDetail == null) {
            return
        }
        val dialog = SimpleDialog(fragment.context!!, Gravity.CENTER)
        val dialogView = View.inflate(fragment.context, R.layout.name_edit_dialog, null)
        dialogView.minimumWidth = DensityUtil.dip2px(240f)
        val nameEdt = dialogView.findViewById<EditText>(R.id.nameEdit)
        nameEdt.setText(fragment.deviceDetail!!.name)
        dialogView.findViewById<View>(R.id.setting_action_cancel).setOnClickListener { v -> dialog.dismiss() }
        dialogView.findViewById<View>(R.id.setting_action_confirm).setOnClickListener { v ->
            val newProductName = nameEdt.text.toString()
            // Only a truly empty field is rejected; a name made only of spaces is sent as typed.
            if (TextUtils.isEmpty(newProductName)) {
                ToastUtil.show("设备名不能为空")
                return@setOnClickListener
            }
            val deviceId = (fragment.deviceConfig as DeviceConfig).id
            // doOnSubscribe closes the dialog and shows loading as soon as the request starts,
            // before any reply.
            AppApi.updateUserEquipment(deviceId!!, newProductName).singleOrError().observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { disposable ->
                dialog.dismiss()
                fragment.showLoading(false)
            }.subscribe(object : BiConsumer<BaseResult<Any>?, Throwable?> {
                override fun accept(rs: BaseResult<Any>?, throwable: Throwable?) {
                    // Loading is hidden first, on both the error and the reply path.
                    fragment.hideLoading()
                    if (throwable != null) {
                        throwable.printStackTrace()
                        ToastUtil.show("修改失败")
                        return
                    }
                    // The server's message is shown whether or not it succeeded; only success
                    // changes the label. For example, "Tank" shows as "设备名称：Tank".
                    ToastUtil.show(rs!!.message)
                    if (rs.success()) {
                        val tv = fragment.view!!.findViewById<TextView>(R.id.deviceNameView)
                        tv.setText("设备名称：" + newProductName)
                    }
                }
            })
        }
        dialog.setContentView(dialogView)
        dialog.show()
    }
}
