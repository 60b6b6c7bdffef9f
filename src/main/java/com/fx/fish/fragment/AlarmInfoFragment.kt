/*
 * Shows one alarm record. After the layout is inflated, the code sets the host activity's
 * navigation title. It then passes a fixed device name, time, detail text and offer line to
 * getAlarmInfoString, and puts the styled result into alarmInfoView.
 */
package com.fx.fish.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.asiasofti.zhiyu.R
import com.fx.baselibrary.fragment.BaseFragment
import com.fx.baselibrary.util.DensityUtil
import com.fx.baselibrary.util.SpannableUtil

class AlarmInfoFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.alarm_info_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        // The title view is looked up in the activity's decor view, not in this fragment's view.
        // It throws if the activity is detached or has no navTitle.
        val mNavTitle = activity!!.window.decorView.findViewById<TextView>(R.id.navTitle)!!
        mNavTitle.text = "故障报警"


        val alarmInfoView = requireView().findViewById<TextView>(R.id.alarmInfoView)!!

        alarmInfoView.text = getAlarmInfoString("森森水泵1", "2017-3-30 12:23", "在通电，工作条件状态下未正常运转，疑似损坏。", "在线购买享受九折优惠")
    }

    /**
     * Builds three lines, each a bold label followed by a value at 13dp converted to pixels. The
     * offer text is appended last in a fixed colour, with no newline after it.
     */
    fun getAlarmInfoString(deviceName: String, time: String, info: String, offer: String): CharSequence {
        val size = DensityUtil.dip2px(13f)

        val str = SpannableStringBuilder()
        str.append(SpannableUtil.getBoldSpan("设备 : ", 0))
                .append(SpannableUtil.getAbsoluteSizeSpan(deviceName, size)).append("\n")
        str.append(SpannableUtil.getBoldSpan("时间 : ", 0))
                .append(SpannableUtil.getAbsoluteSizeSpan(time, size)).append("\n")
        str.append(SpannableUtil.getBoldSpan("故障详情 : ", 0))
                .append(SpannableUtil.getAbsoluteSizeSpan(info, size)).append("\n")
        str.append(SpannableUtil.getColorSpan(offer, Color.parseColor("#fc3a3f")))
        return str
    }
}
