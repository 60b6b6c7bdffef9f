/*
 * Runs the Wi-Fi provisioning step for a device passed in the arguments: a checkbox enables a
 * button that starts an ESPTouch broadcast on a background task with the SSID, BSSID, password and
 * expected result count stored under WIFI_PARAMS_KEY. A first result that is successful is saved
 * to the server, either as an update of an existing user equipment when RESET is true or as a new
 * one, and the host activity then finishes with RESULT_OK. A failed result sends the user to
 * DeviceResetFragment and cancels. The inner task shares the fragment's arguments, deviceInfo and
 * mWifiAdmin, so onViewCreated must have set them before the button is pressed.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.example.shop.network.BaseResult
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

class DeviceConnectionFragment : BaseFragment() {

    val TAG: String = DeviceConnectionFragment::class.java.simpleName
    /**
     * Read once on first use; it is false when the arguments or the RESET entry are absent, which
     * selects the add-device path after provisioning.
     */
    private val resetMode by lazy {
        arguments?.getBoolean(RESET, false) ?: false
    }
    internal var deviceInfo: DeviceInfo? = null

    /**
     * Keys into the fragment arguments; WIFI_PARAMS_KEY holds a string array in the order SSID,
     * BSSID, password, result count.
     */
    companion object {
        val INFO = "info"
        val RESET = "reset"
        val WIFI_PARAMS_KEY = "wifi_params_key"
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.device_connection_layout, container, false)
    }

    internal var mWifiAdmin: EspWifiAdminSimple? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val decorView: View = activity.window.decorView
        // Without arguments, or without a DeviceInfo under INFO, the screen cannot work, so the
        // host activity is closed before any listener is set.
        if (arguments == null) {
            activity.finish()
            return
        }
        val obj = arguments!!.getSerializable(INFO)
        if (obj is DeviceInfo) {
            decorView.findViewById<TextView>(R.id.navTitle).text = obj.name
            this.deviceInfo = obj
        } else {
            activity.finish()
            return
        }

        mWifiAdmin = EspWifiAdminSimple(context)
        this.view.findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            this.view.findViewById<TextView>(R.id.next).isEnabled = isChecked
        }
        // If the arguments hold no Wi-Fi array, the click does nothing and no task is created.
        this.view.findViewById<TextView>(R.id.next).setOnClickListener {
            val task = EsptouchAsyncTask()
            arguments!!.getStringArray(WIFI_PARAMS_KEY)?.let {
                task.execute(*it)
            }
        }
        // Opens DeviceResetInfoFragment with the same arguments; it is started for a result only
        // when DEFAULT_REQUEST_CODE is not -1, and that result is handled in onActivityResult.
        this.view.findViewById<TextView>(R.id.lightStatusView).setOnClickListener {
            val intent = Intent(context, AppFragmentActivity::class.java)
            intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceResetInfoFragment::class.java.name)
            intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, arguments)
            if (DEFAULT_REQUEST_CODE != -1) {
                startActivityForResult(intent, DEFAULT_REQUEST_CODE)
            } else {
                startActivity(intent)
            }
        }
        // Requires deviceInfo.id to be non-null; the reply is observed on the main thread so the
        // observer can touch views.
        AppApi.getEquipmentInfo(deviceInfo!!.id!!)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(DeviceConnectionHelpObserver(this@DeviceConnectionFragment))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            DEFAULT_REQUEST_CODE -> {
                when {
                    resultCode == Activity.RESULT_OK -> {
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                    // A cancel that carries data closes this screen too, while a plain cancel with
                    // null data keeps the user here to try again.
                    resultCode == Activity.RESULT_CANCELED && data != null -> {
                        activity.setResult(Activity.RESULT_CANCELED)
                        activity.finish()
                    }
                }
            }
        }

    }

    private inner class EsptouchAsyncTask : AsyncTask<String, Void, List<IEsptouchResult>>() {
        private var mProgressDialog: ProgressDialog? = null
        private var mEsptouchTask: IEsptouchTask? = null

        // guards mEsptouchTask against a cancel arriving while the task is being created
        private val mLock = Any()

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog!!.setMessage("配置中,请稍等...")
            mProgressDialog!!.setCanceledOnTouchOutside(false)
            mProgressDialog!!.setOnCancelListener { dialog ->
                synchronized(mLock) {
                    Log.i(TAG, "progress dialog is canceled")
                    if (mEsptouchTask != null) {
                        mEsptouchTask!!.interrupt()
                    }
                }
            }
            // The positive button has a no-op listener and is disabled right after show, because
            // an AlertDialog creates its buttons only once shown; getButton before show would
            // return null.
            mProgressDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "请稍等...") { _, _ -> }
            if (!mProgressDialog!!.isShowing) {
                mProgressDialog!!.show()
            }
            val button = mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            button.isEnabled = false
        }

        /**
         * params[3] must parse as an Int, for example "1" waits for one device. Only creation sits
         * inside the lock, so executeForResults blocks outside it and a cancel can still interrupt
         * it.
         */
        override fun doInBackground(vararg params: String): List<IEsptouchResult> {
            val taskResultCount: Int
            synchronized(mLock) {
                val apSsid = mWifiAdmin?.getWifiConnectedSsidAscii(params[0])
                val apBssid = params[1]
                val apPassword = params[2]
                taskResultCount = Integer.parseInt(params[3])
                mEsptouchTask = EsptouchTask(apSsid, apBssid, apPassword, context)
            }
            return mEsptouchTask!!.executeForResults(taskResultCount)
        }

        /**
         * Only the first result decides the outcome. A cancelled result returns early because the
         * dialog's cancel already closed the dialog.
         */
        override fun onPostExecute(result: List<IEsptouchResult>) {
            val button = mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            button.text = "确认"

            val firstResult = result[0]

            Log.e("yyg", "执行结果：$firstResult")
            if (firstResult.isCancelled) {
                return
            }
            if (firstResult.isSuc) {
                if (resetMode) {
                    mProgressDialog!!.setMessage("配置成功,正在保存配置")
                    // Sends the SSID from the arguments and the device BSSID as the mac to the
                    // existing userEquipmentId. The callback dismisses the dialog and, if the
                    // activity is still open, shows the server message and finishes with RESULT_OK
                    // only on success.
                    AppApi.updateUserEquipment(deviceInfo?.userEquipmentId!!, wifi = arguments!!.getStringArray(WIFI_PARAMS_KEY)[0], mac = firstResult.bssid)
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BiConsumer<BaseResult<Any>, Throwable?> {
                            // A network error only prints the stack trace; the dialog is already
                            // dismissed, so the user stays on this screen.
                            override fun accept(result: BaseResult<Any>?, throwable: Throwable?) {
                                mProgressDialog!!.dismiss()
                                when {
                                    throwable != null -> throwable.printStackTrace()
                                    activity != null && !activity.isFinishing -> {
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }
                                    }
                                }

                            }
                        })
                } else {
                    mProgressDialog!!.setMessage("配置成功,正在添加设备")
                    // Same flow as the reset branch, but it registers a new equipment from
                    // deviceInfo.id with the BSSID and SSID.
                    AppApi.addUserEquipment(deviceInfo?.id!!, firstResult.bssid, arguments!!.getStringArray(WIFI_PARAMS_KEY)[0])
                        .singleOrError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : BiConsumer<BaseResult<Any>, Throwable?> {
                            override fun accept(result: BaseResult<Any>?, throwable: Throwable?) {
                                mProgressDialog!!.dismiss()
                                when {
                                    throwable != null -> throwable.printStackTrace()
                                    activity != null && !activity.isFinishing -> {
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }
                                    }
                                }
                            }
                        })
                }
            } else {
                // On failure the reset guide opens with no bundle, and this activity returns
                // RESULT_CANCELED without data.
                ToastUtil.show("连接失败")
                mProgressDialog!!.dismiss()
                val intent = Intent(activity, AppFragmentActivity::class.java)
                intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceResetFragment::class.java.name)
                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                activity.startActivity(intent)
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }
        }

    }
}
