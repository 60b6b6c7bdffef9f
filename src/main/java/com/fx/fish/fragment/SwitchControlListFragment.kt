/*
 * Shows the timed settings of a user's pump or heater and opens an edit dialog for one setting.
 * onViewCreated picks the title and unit suffix from the device-type argument and closes the
 * activity when the type or the user equipment id is unusable. Otherwise it calls loadData, which
 * fetches the settings through AppApi and hands them on the main thread to TimeConfigListObserver.
 * showTimeConfig fills a dialog with start and end hour/minute wheels and a value wheel bounded by
 * the min and max arguments, then passes them to TimeConfigSaveListener on confirm.
 */
package com.fx.fish.fragment

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.lib.WheelView
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.ToastUtil
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.fish.adapter.SwitchControlAdapter
import com.fx.fish.entity.TimeSetConfig
import com.fx.fish.utils.AppApi
import com.fx.fish.widget.Wheel

import io.reactivex.android.schedulers.AndroidSchedulers

class SwitchControlListFragment : BaseFragment() {

    //每个时间序列信息
    internal var configList: List<TimeSetConfig>? = null

    /**
     * Created lazily on first access, so it must not be touched before the fragment has a context.
     */
    val mAdapter by lazy { SwitchControlAdapter(context) }

    /**
     * Stays empty until onViewCreated sets it from the device type: "%" for PUMP, "℃" for HEATER.
     */
    internal var suffix = ""

    //用户设备id
    internal val userEquipmentId by lazy { arguments.getString(DeviceHomeFragment.DEVICE_USER_ID_KEY) }

    /**
     * Like the other argument-backed values, this is read from arguments on first use, so
     * arguments must be set before then.
     */
    private val deviceType by lazy { arguments.getString(DEVICE_TYPE) }

    /**
     * getInt returns 0 when the key is absent, so both bounds default to 0.
     */
    private val min by lazy { arguments.getInt("min") }

    private val max by lazy { arguments.getInt("max") }

    companion object {
        var DEVICE_TYPE = "device_type"
            private set
        var PUMP = "pump"
            private set
        var HEATER = "heater"
            private set

        private var MIN_TEMP = 20
        private var MAX_TEMP = 35

        private var MIN_POWER = 40
        private const val MAX_POWER = 100
        private const val POWER_STEP = 10
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.switch_control_list_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val activity = activity
        // The title views are found through the activity window's decor view, so they belong to
        // the host activity's layout, not to this fragment's view.
        activity.window.decorView.apply {
            when (deviceType) {
                PUMP -> {
                    findViewById<TextView>(R.id.navTitle).text = "水泵变频设置"
                    suffix = "%"

                }
                HEATER -> {
                    findViewById<TextView>(R.id.navTitle).text = "生态模式"
                    findViewById<TextView>(R.id.navRightText).apply {
                        text = "确认"

                        // The heater confirm button only returns RESULT_OK with no result data and
                        // closes the activity.
                        findViewById<TextView>(R.id.navRightText).setOnClickListener {
                            this@SwitchControlListFragment.activity.setResult(Activity.RESULT_OK)
                            this@SwitchControlListFragment.activity.finish()
                        }
                    }
                    suffix = "℃"
                }
                else -> {
                    // Returning here skips the id check and loadData, so an unknown type never
                    // sends a request.
                    activity.finish()
                    ToastUtil.show("未知的设备类型")
                    return
                }
            }
        }


        // A null or empty id also closes the activity; loadData's !! depends on this check having
        // passed.
        userEquipmentId.let {
            if (it.isNullOrEmpty()) {
                Log.w(javaClass.simpleName, "userEquipmentId  is null")
                activity.finish()
                return
            }
        }

        loadData()
    }

    internal fun loadData() {
        // singleOrError makes a Single that fails unless the stream emits exactly one item.
        AppApi
                .getUserEquipmentTimeConfig(userEquipmentId!!)
                .singleOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(TimeConfigListObserver(this))
    }


    internal fun showTimeConfig(config: TimeSetConfig) {
        val dialog = SimpleDialog(context, Gravity.CENTER)
        val dialogView = View.inflate(this.context, R.layout.heating_rods_layout, null)
        val itemPosition = mAdapter.getPosition(config)
        if (itemPosition == -1) {
            mAdapter.count
        }

        // Must run before the lookups below: options1 and options2 exist only after the picker
        // layouts are built into the two frames.
        setupTimeWheel(dialogView)
        val beginLayout = dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)
        val endLayout = dialogView.findViewById<FrameLayout>(R.id.endTimeSet)
        val stepWheel = dialogView.findViewById<Wheel>(R.id.mWheelView)

        var beginHour = 0
        var beginMinutes = 0
        // Parsed as "hour:minute", so "08:30" gives hour 8 and minute 30; text that does not split
        // into exactly two parts leaves 0:00.
        val startTime = config.startTime
        if (!startTime.isNullOrEmpty()) {
            val split = startTime!!.split(":")
            if (split.size == 2) {
                beginHour = intValue(split[0])
                beginMinutes = intValue(split[1])
            }
        }

        beginLayout?.findViewById<WheelView>(R.id.options1)!!.apply {
            // The wheel index equals the hour because the hour list starts at "00".
            currentItem = beginHour
            (beginLayout.findViewById(R.id.options1) as WheelView).setTextColorCenter(Color.parseColor("#333333"))
        }
        beginLayout!!.findViewById<WheelView>(R.id.options2)!!.apply {
            currentItem = beginMinutes
            (beginLayout.findViewById(R.id.options2) as WheelView).setTextColorCenter(Color.parseColor("#333333"))
        }

        var endHour = 0
        var endMinutes = 0
        val endTime = config.endTime
        if (!endTime.isNullOrEmpty()) {
            val split = endTime!!.split(":")
            if (split.size == 2) {
                endHour = intValue(split[0])
                endMinutes = intValue(split[1])
            }
        }

        endLayout?.findViewById<WheelView>(R.id.options1)!!.apply {
            currentItem = endHour
        }
        endLayout!!.findViewById<WheelView>(R.id.options2)!!.apply {
            currentItem = endMinutes
        }

        (endLayout.findViewById(R.id.options1) as WheelView).setTextColorCenter(Color.parseColor("#333333"))
        (endLayout.findViewById(R.id.options2) as WheelView).setTextColorCenter(Color.parseColor("#333333"))

        stepWheel.apply {
            val temp = intValue(config.tempNum)
            // The range excludes both argument bounds: with min 40 and max 100 the wheel runs from
            // 41 to 99. The value comes from tempNum, so "28℃" gives 28.
            maxValue = max - 1
            minValue = min + 1
            value = temp
        }

        dialogView.findViewById<TextView>(R.id.cancelBtn).setOnClickListener(TimeConfigCancelListener(dialog))
        // The save listener receives the dialog view, the value wheel and the edited config, so it
        // can read the chosen values back from them.
        dialogView.findViewById<TextView>(R.id.confirmBtn).setOnClickListener(TimeConfigSaveListener(this, dialogView, stepWheel, config, dialog))
        dialog.setContentView(dialogView)
        dialog.fullScreen()
        dialog.show()
    }

    /**
     * Strips "%" and "℃", then parses through Double and truncates toward zero, so "26.5℃" gives
     * 26. Null or empty input gives 0; other non-numeric text throws NumberFormatException.
     */
    private fun intValue(string: String?): Int {
        var result = 0
        if (!string.isNullOrEmpty()) {
            result = string!!.replace("%", "").replace("℃", "").toDouble().toInt()
        }
        return result
    }

    private fun setupTimeWheel(dialogView: View) {
        // Builds the labels "00"–"23" and "00"–"59". Because each label's list index equals its
        // number, the wheels' currentItem works as the time value.
        val h = (0..23).map { String.format("%02d", it) }.toMutableList()
        val m = (0..59).map { String.format("%02d", it) }.toMutableList()

        //开始时间
        val beginTimeWheel = getBuilder()
                .setDecorView(dialogView.findViewById<FrameLayout>(R.id.beginTimeSet))
                .build<String>()

        beginTimeWheel.run {
            // Passing null as the third list leaves only the two columns, hour and minute.
            setNPicker(h, m, null)
            setKeyBackCancelable(false)
            show(false)
            (dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)).findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(0)
        }

        //结束时间
        val endTimeWheel = getBuilder()
                .setDecorView(dialogView.findViewById<FrameLayout>(R.id.endTimeSet))
                .build<String>()
        endTimeWheel.run {
            setNPicker(h, m, null)
            setKeyBackCancelable(false)
            show(false)
            (dialogView.findViewById<FrameLayout>(R.id.endTimeSet)).findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(0)
        }
    }

    /**
     * Shared by both time pickers. The select listener only logs the first column's index, so
     * chosen times are read from the wheels directly. isDialog(false) draws the picker inside the
     * decor view the caller sets. Hours and minutes scroll cyclically.
     */
    private fun getBuilder(): OptionsPickerView.Builder {
        return OptionsPickerView.Builder(
                context, OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
            //返回的分别是三个级别的选中位置
            Log.d(TemperatureAlarmFragment::class.simpleName, options1.toString())
        })
                .setLayoutRes(R.layout.time_wheel_layout) { }
                .setOutSideCancelable(false)
                .isDialog(false)
                .setTextColorOut(Color.parseColor("#dad8d8"))
                .setTextColorCenter(Color.parseColor("#dad8d8")).setBackgroundId(android.R.color.transparent)//设置外部遮罩颜色
                .setBgColor(0x00000000)
                .setCyclic(true, true, false)
                .setContentTextSize(14)
                .isCenterLabel(true)
    }
}
