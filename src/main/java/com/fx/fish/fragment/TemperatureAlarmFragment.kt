/*
 * Shows two embedded wheel pickers for choosing the low and high alarm temperatures of a device,
 * starting from the saved device config, and returns the chosen pair to the host activity as
 * strings. When the view is created it reads the arguments, starts an asynchronous request that
 * adds the device's configured temperatures to a shared list, then builds both wheels. On confirm,
 * the chosen values are checked against that list and against a minimum gap of two degrees before
 * the result is set and the activity finishes.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.listener.CustomListener
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.baselibrary.util.ToastUtil
import com.fx.fish.entity.DeviceConfig
import com.fx.fish.utils.AppApi

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.Serializable

import kotlinx.android.synthetic.main.tem_alarm_layout.*
import kotlinx.android.synthetic.main.wheel_layout.view.*

import com.asiasofti.zhiyu.R

class TemperatureAlarmFragment : BaseFragment(), BackCallback{

    /**
     * Wheel index maps to temperature as first() + index: the low wheel covers 19 to 33 and the
     * high wheel 22 to 36, so index 6 on the low wheel means 25.
     */
    private val lowData = (LOW_MIN_TEMP..33).toList()
    private val highData = (HIGH_MIN_TEMP..36).toList()
    private val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }
    private val config: Serializable? by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY) }
    private val tempSet: Int by lazy { arguments.getInt("tempSet") }
    /**
     * Temperatures each chosen bound must keep strictly inside: tempSet from the arguments, plus
     * the values loadData adds once its request completes.
     */
    private val list = ArrayList<Int>()


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.tem_alarm_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "报警温度"

        list.add(tempSet)

        // Checked before loadData because the request needs this id.
        if (userEquipmentId.isNullOrEmpty()) {
            Log.w(this::class.java.simpleName, "userEquipmentId is null")
            activity.finish()
            return
        }

        loadData()

        var minTemp = 0
        var maxTemp = 0
        if (config is DeviceConfig) {
            minTemp = intValue((config as DeviceConfig).warnMinTemp)
            maxTemp = intValue((config as DeviceConfig).warnMaxTemp)
        } else {
            Log.w(this::class.java.simpleName, "deviceConfig is null")
            activity.finish()
            return
        }

        // A zero from intValue means the config value was missing or empty, so the wheel starts at
        // its lowest entry.
        if (minTemp == 0) minTemp = lowData.first()
        if (maxTemp == 0) maxTemp = highData.first()


        //构造方法的字符串按个数依次为单位1,单位2,单位3...
        val lowerWheel = getBuilder().setDecorView(lowContainer).build<Int>()
        lowerWheel.setKeyBackCancelable(false)
        lowerWheel.setPicker(lowData)
        lowerWheel.show(false)

        val higherWheel = getBuilder().setDecorView(highContainer).build<Int>()
        higherWheel.setKeyBackCancelable(false)
        higherWheel.setPicker(highData)
        higherWheel.show(false)

        lowContainer.optionspicker.setPadding(0, resources.getDimensionPixelSize(R.dimen.padding15), 0, 0)
        highContainer.optionspicker.setPadding(0, resources.getDimensionPixelSize(R.dimen.padding15), 0, 0)


        // Turns a temperature into a wheel index: a minTemp of 25 selects index 25 - 19 = 6.
        lowContainer.options1.currentItem = minTemp - lowData.first()
        highContainer.options1.currentItem = maxTemp - highData.first()


        confirmBtn.setOnClickListener {
            val minStr = "${lowData.first() + lowContainer.options1.currentItem}"
            val maxStr = "${highData.first() + highContainer.options1.currentItem}"

            val minTp = lowData.first() + lowContainer.options1.currentItem
            val maxTp = highData.first() + highContainer.options1.currentItem
            // For example, low 24 and high 25 differ by 1 and are rejected; low 24 and high 26
            // pass.
            if(maxTp-minTp<2){
                ToastUtil.show("最高温度与最低温度差要大于等于二")
                return@setOnClickListener
            }else{
                // Each listed temperature must lie strictly between the bounds: with min 24, a
                // device value of 24 is rejected by the <= check.
                for (i in 0 until list.size){
                    if (list[i] <= minTp) {
                        ToastUtil.show("设备设置温度不在安全范围之内")
                        return@setOnClickListener
                    } else if(list[i] >= maxTp) {
                        ToastUtil.show("设备设置温度不在安全范围之内")
                        return@setOnClickListener
                    }
                }
            }
            val data = Intent()
            data.putExtra(TemperatureAlarmFragment.MIN_RESULT_KEY, minStr)
            data.putExtra(TemperatureAlarmFragment.MAX_RESULT_KEY, maxStr)

            activity.setResult(Activity.RESULT_OK, data)
            activity.finish()
        }
    }

    private fun loadData(){
        AppApi.getUserEquipmentTimeConfig(userEquipmentId)
            .singleOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, error ->
                if (error != null) {
                    error.printStackTrace()
                } else {
                    // Results are added only while the activity is not finishing; nested nulls
                    // inside data are not handled here.
                    if (this.activity?.isFinishing == false && result?.data != null) {
                        for (i in 0 until result.data!!.dataInfo.size){
                            list.add(result.data!!.dataInfo[i].tempNum!!.toInt())
                        }
                    }
                }
            }

    }

    /**
     * Parses through Double so a value such as "25.5" becomes 25.
     */
    private fun intValue(string: String?): Int {
        if (string.isNullOrEmpty()) return 0
        return string?.toDouble()!!.toInt()
    }

    /**
     * The select listener only logs; the chosen values are read from the wheels' currentItem when
     * confirm is clicked.
     */
    private fun getBuilder() = OptionsPickerView.Builder(context, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
        //返回的分别是三个级别的选中位置
        Log.d(TemperatureAlarmFragment::class.simpleName, options1.toString())
    })
            .setLayoutRes(R.layout.wheel_layout, CustomListener { })
            .setOutSideCancelable(false)
            .isDialog(false)
            .isCenterLabel(true)
            .setLabels("℃      ", "", "")


    /**
     * Returning true consumes the back press, and because no result is set, the caller receives
     * RESULT_CANCELED.
     */
    override fun onBackPressed(): Boolean {
        activity.finish()
        return true
    }

    companion object {
        val LOW_MIN_TEMP = 19
        val HIGH_MIN_TEMP = 22
        val MIN_RESULT_KEY = "min_result_key"
        val MAX_RESULT_KEY = "max_result_key"
    }
}
