/*
 * Checks five runtime permissions for an activity and asks the system only for those not yet
 * granted.
 */
package com.fx.fish.utils

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_WIFI_STATE
import android.Manifest.permission.INTERNET
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import java.util.ArrayList

object PermissionUtils {
    //检查权限
    fun requestPermission(act : Activity, requestCode: Int) : Boolean {
        val mPermissionList = arrayOf(
                INTERNET, READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, ACCESS_WIFI_STATE, ACCESS_FINE_LOCATION)
        //逐个判断你要的权限是否已经通过
        val reqList = ArrayList<String>()
        for (i in mPermissionList.indices) {
            // Gathers only the missing permissions, so the system dialog lists just those.
            if (ContextCompat.checkSelfPermission(act, mPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                reqList.add(mPermissionList[i])
            }
        }
        //申请权限
        if (reqList.size > 0) {
            //有权限没有通过，需要申请
            ActivityCompat.requestPermissions(act, reqList.toTypedArray(), requestCode)
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            return true
        }
        // False means a request was sent. Its outcome arrives later in the activity's
        // onRequestPermissionsResult with the same requestCode. True comes back only when every
        // permission was already granted.
        return false
    }
}
