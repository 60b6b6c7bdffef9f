package com.fx.fish.fragment

import android.view.View
import android.widget.FrameLayout
import com.asiasofti.zhiyu.R
import com.bigkoo.pickerview.lib.WheelView
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.widget.Wheel
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Reads the begin and end wheels, formats them as HH:mm and sends them with the wheel value and
 * the config's id. Loading is shown while the request runs. On success it reloads the fragment's
 * list and closes the dialog. On failure the dialog stays open with a toast.
 */
class TimeConfigSaveListener(private val fragment: SwitchControlListFragment, private val dialogView: View, private val wheel: Wheel, private val config: TimeSetConfig, private val dialog: SimpleDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        val beginTimeSet = dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)
        val endTimeSet = dialogView.findViewById<FrameLayout>(R.id.endTimeSet)
        // currentItem is a wheel index used directly as the hour or minute, so the wheels must
        // list values from 0 upward.
        val beginHour = beginTimeSet.findViewById<WheelView>(R.id.options1).currentItem
        val beginMin = beginTimeSet.findViewById<WheelView>(R.id.options2).currentItem
        val endHour = endTimeSet.findViewById<WheelView>(R.id.options1).currentItem
        val endMin = endTimeSet.findViewById<WheelView>(R.id.options2).currentItem
        // For example, hour 7 and minute 5 give "07:05".
        val startTime = String.format("%02d:%02d", beginHour, beginMin)
        val endTime = String.format("%02d:%02d", endHour, endMin)
        val value = wheel.value.toString()
        AppApi.addEquipmentTimeConfig(
            fragment.userEquipmentId!!, startTime, endTime,
            value, "", config.id
        ).singleOrError().doOnSubscribe { fragment.showLoading(false) }?.doAfterTerminate {
            fragment.hideLoading()
        }?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { saveResult, error ->
                if (null != error) {
                    error.printStackTrace()
                    ToastUtil.show("保存失败")
                    return@subscribe
                }
                if (fragment.activity == null || fragment.activity!!.isFinishing) {
                    return@subscribe
                }
                ToastUtil.show(saveResult.message)
                if (saveResult.success()) {
                    // Reload and dismiss happen only on success; on a server refusal the dialog
                    // stays open so the user can change it and retry.
                    fragment.loadData()
                    dialog.dismiss()
                }
            }
    }
}
