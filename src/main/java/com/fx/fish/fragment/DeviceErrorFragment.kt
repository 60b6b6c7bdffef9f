/*
 * Shows a device fault screen with a styled alarm summary and a stacked bar chart. onViewCreated
 * sets the host activity's title, fills the alarm text from fixed strings through
 * getAlarmInfoString, then calls buildChartData and setData. The chart must be configured before
 * data is assigned. setData then fills it with five random two-segment bars, either reusing the
 * chart's existing first dataset or creating a new one.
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
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import kotlinx.android.synthetic.main.device_error_layout.*

class DeviceErrorFragment() : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The `!!` throws if the framework passes a null inflater.
        return inflater!!.inflate(R.layout.device_error_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        // 标题
        val navTitle: TextView = activity.window.decorView.findViewById(R.id.navTitle)
        // The title view is looked up in the host activity's decor view, so this only works when
        // that activity's layout contains R.id.navTitle.
        navTitle.text = "设备异常"

        // 报警信息
        alarmInfoView.text = getAlarmInfoString("森森水泵6666", "2017-3-30 12:23",
                "在通电，工作条件状态下未正常运转，疑似损坏。",
                "温度计坏了", "在线购买享受九折优惠")

        // Axis settings, the date formatter and the legend are set here first, so they are in
        // place when setData assigns the data.
        buildChartData()

        setData()
    }

    private fun buildChartData() {

        mChart.setMaxVisibleValueCount(40)
        mChart.setPinchZoom(false)
        mChart.setDrawGridBackground(true)
        mChart.setDrawBarShadow(false)
        mChart.setDrawValueAboveBar(false)
        mChart.setHighlightFullBarEnabled(false)

        val leftAxis: YAxis = mChart.axisLeft
        leftAxis.setDrawTopYLabelEntry(true)
        // Both axes start at zero; every stack segment is at least 1, so bars always rise from the
        // baseline.
        leftAxis.axisMinimum = 0f

        val rightAxis: YAxis = mChart.axisRight
        rightAxis.axisMinimum = 0f
        rightAxis.isEnabled = true

        val xLabels = mChart.getXAxis()
        xLabels.position = XAxis.XAxisPosition.BOTTOM

        // 设置显示 时间
        xLabels.valueFormatter = object : IAxisValueFormatter {

            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                // Labels are offset from the bar index, so x = 0 gives "20日" and x = 4 gives
                // "24日"; fractional values are truncated by toInt.
                val date = 20 + value.toInt()
                return "${date}日"
            }
        }

        // 图例
        val mLegend: Legend = mChart.getLegend()
        mLegend.position = Legend.LegendPosition.BELOW_CHART_CENTER // 图例位置
        mLegend.formSize = 8f // 图例图标的大小
        mLegend.formToTextSpace = 4f // 文字与图标距离
        mLegend.xEntrySpace = 6f // 图例条目之间的水平间距
    }

    fun setData() {

        val values = ArrayList<BarEntry>()

        for (i in 0..4) {

            val mul = 5

            // Each segment is Math.random() * 5 + 1, giving a value in [1, 6); a float array makes
            // the entry a stacked bar.
            val vals = floatArrayOf((Math.random() * mul).toFloat() + 1,
                    (Math.random() * mul).toFloat() + 1)

            values.add(BarEntry(i.toFloat(), vals))
        }

        var set1: BarDataSet

        // On a repeated call, the first dataset's values are swapped in place. Both the data and
        // the chart are notified so bounds are recomputed before redrawing.
        if (mChart.data != null && mChart.data.dataSetCount > 0) {
            set1 = (mChart.data.getDataSetByIndex(0) as BarDataSet)
            set1.values = values
            mChart.data.notifyDataChanged()
            mChart.notifyDataSetChanged()
            mChart.setFitBars(true)
            mChart.invalidate()
        } else {

            set1 = BarDataSet(values, " ")
            // The two colors and the two stack labels map by position onto the two segments of
            // each entry.
            set1.colors = mutableListOf(0xFFF26B2A.toInt(), 0XFF5393CE.toInt())
            set1.stackLabels = arrayOf("工作时间", "室内平均温度")

            val dataSets = ArrayList<IBarDataSet>()
            dataSets.add(set1)
            val mData = BarData(dataSets)
            // Values are drawn inside the bars (setDrawValueAboveBar(false)), so the value text is
            // white.
            mData.setValueTextColor(Color.WHITE)

            mChart.data = mData
            mChart.setFitBars(true)
            mChart.invalidate()
        }

    }

    fun getAlarmInfoString(deviceName: String, time: String, info: String, estimate: String, offer: String): CharSequence {

        // The 13 dp size is converted to pixels once and applied to every value span below.
        val textSize = DensityUtil.dip2px(13f)

        val builder: SpannableStringBuilder = SpannableStringBuilder()

        // 设备名称
        builder.append(SpannableUtil.getBoldSpan("设备 : ", 0))
        builder.append(SpannableUtil.getAbsoluteSizeSpan(deviceName, textSize)).append("\n")

        // 时间
        builder.append(SpannableUtil.getBoldSpan("时间 : ", 0))
        builder.append(SpannableUtil.getAbsoluteSizeSpan(time, textSize)).append("\n")

        // 故障详情
        builder.append(SpannableUtil.getBoldSpan("故障详情 : ", 0))
        builder.append(SpannableUtil.getAbsoluteSizeSpan(info, textSize)).append("\n")

        // 异常原因预估
        builder.append(SpannableUtil.getBoldSpan("异常原因预估 : ", 0))
        builder.append(SpannableUtil.getAbsoluteSizeSpan(estimate, textSize)).append("\n")

        // 优惠信息
        builder.append(SpannableUtil.getColorSpan(offer, Color.parseColor("#fc3a3f")))


        return builder

    }
}
