/*
 * Handles the device on/off switch for DeviceDetailFragment. Turning on is sent at once. Turning
 * off first asks for confirmation, and cancelling puts the switch back on.
 */
package com.fx.fish.fragment

import android.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.widget.CompoundButton
import com.asiasofti.zhiyu.R

internal class DeviceSwitchChangeListener(// 修改设备状态
    private val fragment: DeviceDetailFragment) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (!isChecked) {
            AlertDialog.Builder(fragment.context)
                .setTitle("提示")
                .setMessage("关闭设置后设备将不再按照设置的程序进行工作")
                .setCancelable(false)
                .setPositiveButton("确定") { dialog, which -> fragment.switchDeviceStatus(false) }
                .setNegativeButton("取消") { dialog, which ->
                    fragment.view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).setOnCheckedChangeListener(null)
                    // The listener was removed on the line above, so this restore does not fire
                    // onCheckedChanged and send an "on" request. setSwitchListener then attaches
                    // the listener again.
                    fragment.view!!.findViewById<SwitchCompat>(R.id.deviceSwitch).isChecked = true
                    fragment.setSwitchListener()
                }.show()
        } else {
            fragment.switchDeviceStatus(true)
        }
    }
}
