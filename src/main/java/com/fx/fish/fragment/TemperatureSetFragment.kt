/*
 * Lets the user pick a mode temperature from a wheel and returns it to the calling activity. It
 * needs a user-equipment id, a DeviceConfig, and min and max in its arguments. The wheel lists the
 * integers strictly between min and max and starts at the config's tempSet. Confirm returns the
 * first value plus the wheel index under RESULT_KEY. Back closes the screen without setting a
 * result, which leaves it RESULT_CANCELED.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.asiasofti.zhiyu.R
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.BackCallback
import com.fx.fish.entity.DeviceConfig

class TemperatureSetFragment : BaseFragment(), BackCallback {

    companion object {
        /**
         * A companion var, so one list is shared by every instance; onViewCreated overwrites it
         * before use.
         */
        var data: List<Int> = (20..35).toList()
        val RESULT_KEY = "result_key"
    }

    // 需要接收的参数
    private val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }

    private val config by lazy { arguments.getSerializable(DeviceHomeFragment.DEVICE_CONFIG_DATA_KEY) }

    /**
     * getInt gives 0 for a missing key. max must exceed min + 1, or the list is empty and the
     * data.first() calls below throw.
     */
    private val min by lazy { arguments.getInt("min") }
    private val max by lazy { arguments.getInt("max") }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.tem_alarm_layout2, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        activity.window.decorView.findViewById<TextView>(R.id.navTitle).text = "功能模式设定温度"

        // Both ends are excluded: min 20 and max 30 give 21 to 29, nine entries.
        data = (min + 1 until max).toList()

        if (userEquipmentId.isNullOrEmpty()) {
            Log.w(javaClass.simpleName, "userEquipmentId is null")
            activity.finish()
            return
        }
        val deviceConfig = config as? DeviceConfig
        if (deviceConfig == null) {
            Log.w(javaClass.simpleName, "deviceConfig is null")
            activity.finish()
            return
        }

        // tempSet is a temperature, not an index; null or empty gives 0, and 0 falls back to the
        // first entry.
        val currentIndex = intValue(deviceConfig.tempSet)
        val currentItem: Int = if (currentIndex == 0) data.first() else currentIndex

        val builder = this.getBuilder()
        builder.setDecorView(this.view.findViewById<LinearLayout>(R.id.container))
        val optionsPickerView = builder.build<Int>()
        optionsPickerView.setKeyBackCancelable(false)
        optionsPickerView.setPicker(data)
        optionsPickerView.show(false)
        val container =
            this.view.findViewById<LinearLayout>(R.id.container)
        val optionsPicker = container.findViewById<LinearLayout>(R.id.optionspicker)
        // Adds top padding so the wheel clears the layout above it.
        optionsPicker.setPadding(0, resources.getDimensionPixelSize(com.fx.baselibrary.R.dimen.padding15), 0, 0)
        val optionsWheel = container.findViewById<WheelView>(R.id.options1)
        // For example, with data 21 to 29 and tempSet "25.0", the index is 4.
        optionsWheel.currentItem = this.getIndex(currentItem)

        this.view.findViewById<TextView>(R.id.confirmBtn).setOnClickListener {
            val temp = data.first()
            val container =
                this.view.findViewById<LinearLayout>(R.id.container)
            val optionsPicker = container.findViewById<WheelView>(R.id.options1)
            // Reverses getIndex: 21 + 4 = 25. This relies on data being consecutive integers.
            val result = temp + optionsPicker.currentItem
            val intent = Intent()
            intent.putExtra(RESULT_KEY, result)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
    }

    /**
     * Clamps to the list. With data 21 to 29, 18 gives 0, 40 gives 8, and 25 gives 4.
     */
    private fun getIndex(temp: Int): Int {
        val i = temp - data.first()
        return if (i < 0) {
            0
        } else if (i >= data.size) {
            data.size - 1
        } else {
            i
        }
    }

    /**
     * Parses through Double, so "25.7" becomes 25 by truncation; text that is not a number throws
     * NumberFormatException.
     */
    private fun intValue(string: String?): Int {
        return if (string.isNullOrEmpty()) {
            0
        } else {
            string!!.toDouble().toInt()
        }
    }

    /**
     * The select callback only logs; the chosen value is read from the wheel when confirm is
     * tapped.
     */
    private fun getBuilder(): OptionsPickerView.Builder {
        return OptionsPickerView.Builder(context, OptionsPickerView.OnOptionsSelectListener { options1, options2, options3, v ->
            Log.d(TemperatureSetFragment::class.simpleName, options1.toString())
        }).setLayoutRes(R.layout.wheel_layout) {}
            .setOutSideCancelable(false).isDialog(false).isCenterLabel(true).setLabels("℃      ", "", "")
    }

    /**
     * Returning true marks back as handled; the result stays RESULT_CANCELED.
     */
    override fun onBackPressed(): Boolean {
        activity.finish()
        return true
    }

}
