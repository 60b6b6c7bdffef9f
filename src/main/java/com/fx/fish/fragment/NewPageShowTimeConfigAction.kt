/*
 * Builds and shows a full-screen dialog for a timed schedule. It holds two hour-and-minute pickers
 * for the start and end time, a temperature seek bar with a row of labels for 23 to 35, and a row
 * of weekday chips. The class is a plain () -> Unit function, so calling it opens the dialog. The
 * seek-bar and chip listeners get this action and the dialog view, and look up their views through
 * that view. The FlowLayout's tag holds the selected chip, which is how the chip listener knows
 * which one to deselect.
 */
package com.fx.fish.fragment

import android.annotation.SuppressLint
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.ScreenInfo
import com.fx.baselibrary.widget.SimpleDialog
import com.fx.baselibrary.widget.flowlayout.FlowLayout

internal class NewPageShowTimeConfigAction(val fragment: NewPageFragment) : () -> Unit {
    @SuppressLint("InflateParams")
    override fun invoke() {
        val dialog = SimpleDialog(fragment.context, Gravity.CENTER)
        //实例化view
        val dialogView = View.inflate(fragment.context, R.layout.switch_control_dialog, null)

        // Padded "00" to "23" and "00" to "59" in order, so each wheel's index equals the hour or
        // minute it shows.
        val options1Items = (0..23).map { String.format("%02d", it) }.toMutableList()
        val options2Items = (0..59).map { String.format("%02d", it) }.toMutableList()


        //时间选择器
        val beginPickView = fragment.getBuilder().setDecorView(dialogView.findViewById(R.id.beginTimeSet)).build<Any>()
        // Two independent wheels, hours and minutes; the null third list leaves no third wheel.
        beginPickView.setNPicker(options1Items, options2Items, null)
        beginPickView.setKeyBackCancelable(false)
        beginPickView.show(false)

        //去掉顶部背景
        dialogView.findViewById<FrameLayout>(R.id.beginTimeSet)
                .apply { findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(0) }

        // The end picker is built exactly like the begin picker, from the same two lists, into its
        // own frame.
        val endPickView = fragment.getBuilder().setDecorView(dialogView.findViewById(R.id.endTimeSet)).build<Any>()
        endPickView.setNPicker(options1Items, options2Items, null)
        endPickView.setKeyBackCancelable(false)
        endPickView.show(false)

        //去掉顶部背景
        dialogView.findViewById<FrameLayout>(R.id.endTimeSet)
                .apply { findViewById<LinearLayout>(R.id.optionspicker).setBackgroundColor(0) }

        val textView = dialogView.findViewById<TextView>(R.id.switchSelectedTemperatureView)
        textView.text = fragment.getString(R.string.selected_temperature, 23)//设置默认温度

        //监听SeekBar
        val seekBarListener = NewPageTemperatureSeekBarListener(this, dialogView)
        dialogView.findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(seekBarListener)

        //温度阶
        (23..35).forEach {
            val temperatureView = TextView(fragment.context)
            temperatureView.text = it.toString()
            temperatureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11F)
            temperatureView.setTextColor(Color.WHITE)
            temperatureView.gravity = Gravity.CENTER

            val layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F)
            temperatureView.layoutParams = layoutParams
            dialogView.findViewById<LinearLayout>(R.id.seekText).addView(temperatureView)
        }

        // The seek bar is stretched to the full screen width, with 24dp of horizontal padding on
        // each side.
        val padding = DensityUtil.dip2px(24F)
        dialogView.findViewById<SeekBar>(R.id.seekBar).layoutParams.width = ScreenInfo.instance.screenWidth
        dialogView.findViewById<SeekBar>(R.id.seekBar).setPadding(padding, 0, padding, 0)

        val weekArray = listOf("每天", "周一", "周二", "周三", "周四", "周五", "周六", "周日")
        weekArray.forEach {
            val weekTextView = TextView(fragment.context)
            weekTextView.text = it
            // One sixth of the screen width less 56dp. For example, a 1080px screen at 3x density
            // gives (1080 - 168) / 6 = 152px per chip.
            val width = (ScreenInfo.instance.screenWidth - DensityUtil.dip2px(56F)) / 6
            weekTextView.gravity = Gravity.CENTER
            weekTextView.setTextColor(fragment.resources.getColorStateList(R.color.week_color_selector))
            weekTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13F)

            val layoutParams = FlowLayout.LayoutParams(width, DensityUtil.dip2px(20F))
            val bottom = DensityUtil.dip2px(7F)
            val margin = DensityUtil.dip2px(2.33F)

            layoutParams.setMargins(margin, 0, margin, bottom)
            weekTextView.layoutParams = layoutParams

            weekTextView.setBackgroundResource(R.drawable.week_bg)

            //选择星期
            weekTextView.setOnClickListener(NewPageWeekDayClickListener(this, dialogView))
            //默认选择第一个
            if (dialogView.findViewById<FlowLayout>(R.id.flowContainer).tag == null) {
                dialogView.findViewById<FlowLayout>(R.id.flowContainer).tag = weekTextView
                weekTextView.isSelected = true
            }
            dialogView.findViewById<FlowLayout>(R.id.flowContainer).addView(weekTextView)
        }

        dialog.setContentView(dialogView)
        // fullScreen is applied after setContentView, before show.
        dialog.fullScreen()
        dialog.show()

    }

}
