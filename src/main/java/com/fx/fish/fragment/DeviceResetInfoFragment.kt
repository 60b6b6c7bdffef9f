/*
 * Lets the user confirm a device reset, then pushes Wi-Fi credentials to the device with an
 * EsptouchTask and records the result on the server. onViewCreated reads the device and mode from
 * the arguments bundle, creates the Wi-Fi helper, and loads a help image and optional buy link.
 * Once the checkbox is ticked, the next button starts EsptouchAsyncTask with the Wi-Fi parameters.
 * On success, reset mode updates the existing user-equipment record and otherwise a new one is
 * added; either way the activity finishes with RESULT_OK when the server reports success. A failed
 * configuration opens DeviceResetFragment instead and finishes with RESULT_CANCELED.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import com.espressif.iot.esptouch.EspWifiAdminSimple
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.example.shop.network.BaseResult
import com.asiasofti.zhiyu.R
import com.fx.baselibrary.BaseConstant
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.fragment.BaseWebViewFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.activity.AppFragmentActivity
import com.fx.fish.entity.DeviceInfo
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.DataInfo
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

import java.io.Serializable

class DeviceResetInfoFragment : BaseFragment() {

    /**
     * Read once from the RESET argument. A missing bundle or key yields false, which later selects
     * the add-device path instead of the update path.
     */
    private val resetMode: Boolean by lazy {
        arguments?.getBoolean(DeviceConnectionFragment.RESET, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null root, so no layout params from the container are applied.
        return inflater!!.inflate(R.layout.device_reset_info_layout, null)
    }

    /**
     * Set in onViewCreated from the INFO argument and read with !! by both server calls, so it
     * must be a DeviceInfo before those run.
     */
    private var deviceInfo: DeviceInfo? = null

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity.setTitle("设备重置")

        // Without arguments there is no device to show, so the host activity is closed.
        if (arguments == null) {
            activity.finish()
            return
        }

        val infoEx: Serializable? = arguments.getSerializable(DeviceConnectionFragment.INFO)
        // Only a DeviceInfo instance is accepted; null or any other Serializable finishes the
        // activity.
        if (infoEx is DeviceInfo) {
            getView().findViewById<TextView>(R.id.deviceNameView).text = infoEx.name
            this.deviceInfo = infoEx
        } else {
            activity.finish()
        }


        // Must exist before the next button can start the task, because doInBackground uses it to
        // turn params[0] into the SSID.
        mWifiAdmin = EspWifiAdminSimple(context)

        // The next button is enabled only while the checkbox is ticked; its state before the first
        // change comes from the layout.
        getView().findViewById<CheckBox>(R.id.checkbox).setOnCheckedChangeListener { buttonView, isChecked ->
            getView().findViewById<TextView>(R.id.next).isEnabled = isChecked
        }

        getView().findViewById<TextView>(R.id.next).setOnClickListener {
            val esptouchTask = EsptouchAsyncTask()
            // The string array is spread as the task's params in this order: [0] SSID, [1] BSSID,
            // [2] password, [3] expected result count as decimal text. If the array is missing,
            // the tap does nothing.
            esptouchTask.execute(*(arguments.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY) ?: return@setOnClickListener))
        }

        // singleOrError expects exactly one emission. observeOn moves the callback to the main
        // thread, where the views are touched; the BiConsumer gets either a result or an error.
        AppApi.getEquipmentInfo(deviceInfo!!.id!!).singleOrError().observeOn(AndroidSchedulers.mainThread())
            .subscribe(BiConsumer<BaseResult<DataInfo<Map<*, *>>>?, Throwable?> { result, error ->
                when {
                    error != null -> {
                        error.printStackTrace()
                    }

                    // Results that arrive after the host activity is gone are dropped, since its
                    // window and views can no longer be used.
                    activity == null || activity.isFinishing -> {
                        return@BiConsumer
                    }

                    else -> {
                        // Only the first map in dataInfo is read, looked up by the keys
                        // HELPIMAGEURL and BUYURL.
                        val infoEx = result!!.data?.dataInfo?.get(0)

                        val helpImageUrl = infoEx?.get("HELPIMAGEURL")
                        val buyUrl = infoEx?.get("BUYURL")

                        // A missing or empty URL leaves whatever image the layout already shows in
                        // resetBg.
                        if (helpImageUrl != null && !TextUtils.isEmpty(helpImageUrl.toString())) {
                            Picasso.with(context).load(helpImageUrl.toString())
                                .into(getView().findViewById<ImageView>(R.id.resetBg))
                        }

                        if (buyUrl != null && !TextUtils.isEmpty(buyUrl.toString())) {
                            // The nav bar's right text belongs to the activity window, not this
                            // fragment's view, so it is found through the decor view.
                            val decorView = activity.window.decorView
                            decorView.findViewById<TextView>(R.id.navRightText).text = "购买"
                            decorView.findViewById<TextView>(R.id.navRightText).setOnClickListener {
                                // Opens BaseWebViewFragment inside AppFragmentActivity and passes
                                // the buy URL under the "url" key.
                                val bundle = Bundle()
                                bundle.putString("url", buyUrl.toString())
                                val intent = Intent(context, AppFragmentActivity::class.java)
                                intent.putExtra(BaseConstant.FRAGMENT_NAME, BaseWebViewFragment::class.java.name)
                                intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, bundle)
                                startActivity(intent)
                            }
                        }
                    }
                }
            })
    }

    val TAG = this::class.java.simpleName
    private var mWifiAdmin: EspWifiAdminSimple? = null

    inner class EsptouchAsyncTask : AsyncTask<String, Void, List<IEsptouchResult>>() {
        var mProgressDialog: ProgressDialog? = null
        var mEsptouchTask: IEsptouchTask? = null
        /**
         * Guards mEsptouchTask between doInBackground creating it and the cancel listener
         * interrupting it. A cancel that comes before creation finds null and does nothing.
         */
        private val mLock = Object()

        override fun onPreExecute() {
            mProgressDialog = ProgressDialog(context)
            mProgressDialog!!.apply {
                setMessage("配置中,请稍等...")
                setCanceledOnTouchOutside(false)
                setOnCancelListener {
                    synchronized(mLock) {
                        Log.i(TAG, "progress dialog is canceled")
                        if (mEsptouchTask != null) {
                            mEsptouchTask!!.interrupt()
                        }
                    }
                }
            }
            // The positive button is added but disabled for the whole run; onPostExecute relabels
            // it when results arrive.
            mProgressDialog!!.setButton(DialogInterface.BUTTON_POSITIVE, "请稍等...") { _, _ -> }
            if (!mProgressDialog!!.isShowing) {
                mProgressDialog!!.show()
            }
            // getButton returns the button only after show() has built the dialog, which is why
            // this comes after show().
            val buttonPositive = mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            buttonPositive.isEnabled = false
        }

        override fun doInBackground(vararg params: String): List<IEsptouchResult> {
            val taskResultCount: Int
            synchronized(mLock) {
                // A null mWifiAdmin gives a null SSID here.
                val apSsid = mWifiAdmin?.getWifiConnectedSsidAscii(params[0])
                val apBssid = params[1]
                val apPassword = params[2]
                // For example, "1" makes the task wait for a single device. Text that is not a
                // number throws NumberFormatException.
                taskResultCount = Integer.parseInt(params[3])
                mEsptouchTask = EsptouchTask(apSsid, apBssid, apPassword, context)
            }
            // Runs outside the lock so that the blocking call does not hold mLock; the cancel
            // listener can then take the lock and interrupt the task.
            return mEsptouchTask!!.executeForResults(taskResultCount)
        }

        override fun onPostExecute(results: List<IEsptouchResult>) {
            val buttonPositive = mProgressDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
            buttonPositive.text = "确认"

            // Only the first result is looked at; the others are ignored.
            val firstResult = results[0]
            // nothing to do when the task was cancelled
            if (!firstResult.isCancelled) {
                if (firstResult.isSuc) {
                    // Reset mode updates the record keyed by userEquipmentId, and the other branch
                    // adds one keyed by the device id. Both send the SSID text from params[0] and
                    // the BSSID reported by the configured device as its MAC.
                    if (resetMode) {
                        mProgressDialog!!.setMessage("配置成功,正在保存配置")

                        AppApi.updateUserEquipment(
                            deviceInfo!!.userEquipmentId!!,
                            wifi = arguments.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY)[0],
                            mac = firstResult.bssid
                        ).singleOrError().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(BiConsumer<BaseResult<Any>?, Throwable?> { result, error ->
                                mProgressDialog!!.dismiss()
                                when {
                                    error != null -> {
                                        error.printStackTrace()
                                        ToastUtil.show("保存失败")
                                    }

                                    activity == null || activity.isFinishing -> {
                                        return@BiConsumer
                                    }

                                    else -> {
                                        // The server message is shown whether or not the call
                                        // succeeded. Only success sets RESULT_OK and closes the
                                        // activity, so the user stays here after a refusal.
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }

                                    }
                                }
                            })


                    } else {
                        mProgressDialog!!.setMessage("配置成功,正在添加设备")

                        AppApi.addUserEquipment(
                            deviceInfo!!.id!!,
                            firstResult.bssid,
                            arguments.getStringArray(DeviceConnectionFragment.WIFI_PARAMS_KEY)[0]
                        ).singleOrError().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(BiConsumer<BaseResult<Any>?, Throwable?> { result, error ->
                                mProgressDialog!!.dismiss()
                                when {
                                    // In the add path an error is only logged; no toast is shown
                                    // and the activity stays open.
                                    error != null -> {
                                        error.printStackTrace()
                                    }

                                    activity == null || activity.isFinishing -> {
                                        return@BiConsumer
                                    }

                                    else -> {
                                        ToastUtil.show(result!!.message)
                                        if (result.success()) {
                                            activity.setResult(Activity.RESULT_OK)
                                            activity.finish()
                                        }

                                    }
                                }
                            })
                    }
                } else {
                    // When configuration fails, the user is sent back to the reset instructions in
                    // a new activity, and this one closes as cancelled.
                    ToastUtil.show("连接失败")
                    mProgressDialog!!.dismiss()
                    val intent = Intent(activity, AppFragmentActivity::class.java)
                    intent.putExtra(BaseConstant.FRAGMENT_NAME, DeviceResetFragment::class.java.name)
                    // The explicit Bundle cast makes the call use the putExtra(String, Bundle)
                    // overload with a null value.
                    intent.putExtra(BaseConstant.FRAGMENT_BUNDLE, null as Bundle?)
                    activity.startActivity(intent)
                    activity.setResult(Activity.RESULT_CANCELED, Intent())
                    activity.finish()
                }
            }
        }

}

}
