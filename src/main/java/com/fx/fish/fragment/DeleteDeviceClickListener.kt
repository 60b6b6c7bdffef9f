/*
 * A click first asks for confirmation through Utils.showAlert. Once the user confirms, it asks the
 * server to delete the fragment's device by its id. The reply is handled on the main thread.
 * Errors are printed, and the server's message is shown. On success the activity finishes with
 * RESULT_OK for its opener.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.view.View
import com.example.shop.network.BaseResult
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.utils.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiConsumer

internal class DeleteDeviceClickListener(private val fragment: DeviceDetailFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        Utils.showAlert(fragment.context!!, "确认删除", {
            // deviceConfig must be a DeviceConfig with a non-null id; otherwise the cast or the
            // `!!` throws.
            val deviceId = (fragment.deviceConfig as DeviceConfig).id
            AppApi.DelUserEquipment(deviceId!!).singleOrError().observeOn(AndroidSchedulers.mainThread()).subscribe(object : BiConsumer<BaseResult<Any>?, Throwable?> {
                override fun accept(rs: BaseResult<Any>?, throwable: Throwable?) {
                    if (throwable != null) {
                        throwable.printStackTrace()
                        return
                    }

                    val activity = fragment.activity
                    // A reply that arrives after the screen has closed does nothing.
                    if (activity == null || activity.isFinishing) {
                        return
                    }

                    ToastUtil.show(rs!!.message)

                    // Only a successful delete closes the screen. On failure the user stays and
                    // sees the server's message.
                    if (rs.success()) {
                        fragment.activity!!.setResult(Activity.RESULT_OK)
                        fragment.activity!!.finish()
                    }
                }
            })
        })
    }
}
