/*
 * Collects Wi-Fi details for setting up a device and hands them to DeviceConnectionFragment.
 * onViewCreated reads the DeviceInfo from the arguments, and the reset flag is read lazily when it
 * is first used. onResume shows the phone's current SSID and sets wifiEnable, which gates the next
 * button. On next, it packs ssid, bssid, the typed password and "1" with the device info into a
 * bundle and starts a new AppFragmentActivity. A RESULT_OK coming back is passed up to this
 * fragment's own activity, which then closes.
 */
package com.fx.fish.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatSpinner
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo

class WifiConnectionFragment : BaseFragment() {
    /**
     * Created in onViewCreated; it supplies the connected SSID and BSSID in onResume and at click
     * time.
     */
    private var mWifiAdmin: EspWifiAdminSimple? = null
    private val TAG = javaClass.simpleName
    private var deviceInfo: DeviceInfo? = null
    /**
     * Reset on every resume. While it is false, taps on next are ignored.
     */
    private var wifiEnable = true
    private val resetMode: Boolean by lazy {
        // Missing arguments or a missing key both give false; the value is computed once, on first
        // access.
        arguments?.getBoolean(DeviceConnectionFragment.RESET, false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.wifi_connection_layout, container, false)
    }

    @SuppressLint("WifiManagerLeak")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "选择设备工作Wi-Fi"
        mWifiAdmin = EspWifiAdminSimple(context)
        // Arguments are assumed present. Any value that is not a DeviceInfo, including null,
        // closes the activity, but the listener below is still attached.
        val info = arguments.getSerializable(DeviceConnectionFragment.INFO)
        if (info is DeviceInfo) {
            deviceInfo = info
        } else {
            activity.finish()
        }
        this.view.findViewById<TextView>(R.id.next).setOnClickListener {
            if (!wifiEnable) return@setOnClickListener
            val wifiPassword = this.view.findViewById<EditText>(R.id.wifiPassword).text.toString()
            val ssid = mWifiAdmin?.wifiConnectedSsid
            // SSID and BSSID are read at tap time, so they reflect the connection at that moment;
            // they are null if mWifiAdmin is null.
            val bssid = mWifiAdmin?.wifiConnectedBssid

            val bundle = Bundle().apply {
                // The receiver reads these values by position, so the order ssid, bssid, password,
                // "1" must be kept.
                putStringArray(
                    DeviceConnectionFragment.WIFI_PARAMS_KEY, arrayOf(
                        ssid, bssid, wifiPassword, "1"
                    )
                )
                // This depends on deviceInfo having been set in onViewCreated.
                putSerializable(DeviceConnectionFragment.INFO, deviceInfo!!)
                putBoolean(DeviceConnectionFragment.RESET, resetMode)
            }
            val requestCode = DEFAULT_REQUEST_CODE
            val intent = Intent(context, AppFragmentActivity::class.java).apply {
                putExtra(BaseConstant.FRAGMENT_NAME, DeviceConnectionFragment::class.java.name)
                putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
            }
            // -1 means no result is expected
            if (requestCode != -1) {
                // Starting for a result lets onActivityResult below see whether the connection
                // step succeeded.
                startActivityForResult(intent, requestCode)
            } else {
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val ssid = mWifiAdmin?.wifiConnectedSsid
        // A null or empty SSID means there is no Wi-Fi connection, so the user is warned and next
        // is disabled.
        if (!TextUtils.isEmpty(ssid)) {
            wifiEnable = true
            view.findViewById<AppCompatSpinner>(R.id.spinner)
                .adapter = ArrayAdapter<String>(
                context,
                android.R.layout.simple_list_item_1,
                listOf(ssid!!)
            )
        } else {
            ToastUtil.show("未检测到wifi连接")
            wifiEnable = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DEFAULT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Success is passed on to whoever started this activity, and the activity then closes,
            // so the user does not return to this step.
            activity.setResult(Activity.RESULT_OK)
            activity.finish()
        }
    }
}
