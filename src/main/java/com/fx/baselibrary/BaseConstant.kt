/*
 * Holds the intent extra keys used to launch fragments by class name, and builds a device identity
 * string from the phone's device id and Wi-Fi MAC address.
 */
package com.fx.baselibrary

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.support.v4.app.Fragment
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.fx.baselibrary.util.Coder

class BaseConstant {

    companion object {

        val FRAGMENT_NAME: String = "fragment_name"
        val FRAGMENT_BUNDLE: String = "fragment_bundle"


        /**
         * The fragment class comes from the FRAGMENT_NAME extra and its arguments from
         * FRAGMENT_BUNDLE. The default context needs BaseApplication.onCreate to have run already.
         */
        fun fragmentFromIntent(intent: Intent, context: Context = BaseApplication.instance): Fragment {
            return Fragment.instantiate(context, intent.getStringExtra(FRAGMENT_NAME), intent.getBundleExtra(FRAGMENT_BUNDLE))
        }

        fun acquireIdentity(context: Context = BaseApplication.instance): String {
            //获取DeviceId
            val telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            var deviceId = telephonyService.getDeviceId()
            // A null id from the telephony service becomes an empty string here, so that only
            // non-empty values are appended below.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = ""
            }
            val wifiService = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiService.getConnectionInfo()
            val wifiMac = wifiInfo.getMacAddress()

            // For example, with both values present the hashed text is "id_mac". With only the MAC
            // it is "_mac", and with only the id it is "id".
            val sb = StringBuffer()
            if (!TextUtils.isEmpty(deviceId))
                sb.append(deviceId)
            if (!TextUtils.isEmpty(wifiMac)) {
                sb.append("_")
                sb.append(wifiMac)
            }

            // The device id and MAC are never returned directly, only the MD5 of their combined
            // text.
            return Coder.encodeMD5(sb.toString())
        }

    }

}
