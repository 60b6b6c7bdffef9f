// Stand-in for MPAndroidChart's bar chart (a renderer served by no registry), written from the app's callers: a View that keeps
// the data and settings it is given and draws the stacked bars plainly, with the x labels from the axis' formatter and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends View {
    /**
     * axisRight is kept but never read when drawing, unlike MPAndroidChart, which lays out and
     * draws a right axis.
     */
    public final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private int maxVisibleValueCount = 100;
    private boolean pinchZoom, drawGridBackground, drawBarShadow, drawValueAboveBar = true, highlightFullBar, fitBars;

    public BarChart(Context context) { this(context, null); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }
    /**
     * Only stored: this view handles no touch, so the pinch zoom and the full-bar highlight that
     * MPAndroidChart offers never happen here.
     */
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDrawBarShadow(boolean enabled) { drawBarShadow = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }
    public void setHighlightFullBarEnabled(boolean enabled) { highlightFullBar = enabled; }
    public void setFitBars(boolean enabled) { fitBars = enabled; }
    public XAxis getXAxis() { return xAxis; }
    public Legend getLegend() { return legend; }
    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density, text = 11 * density, form = legend.formSize * density;
        paint.setTextSize(text);
        paint.setTextAlign(Paint.Align.CENTER);
        float top = text, bottom = getHeight() - 2.5f * text - form, width = getWidth();
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(0, top, width, bottom, paint);
        }
        if (data == null || data.getDataSetCount() == 0) return;
        float scale = (bottom - top) / Math.max(data.getYMax() - axisLeft.axisMinimum, 1e-6f);
        // Only the first data set is drawn, whereas MPAndroidChart draws every set in the BarData.
        IBarDataSet set = data.getDataSetByIndex(0);
        List<BarEntry> entries = set.getValues();
        List<Integer> colors = set.getColors();
        float slot = width / Math.max(1, entries.size()), barWidth = slot * (fitBars ? 0.85f : 0.6f);
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float left = i * slot + (slot - barWidth) / 2, y = bottom + axisLeft.axisMinimum * scale;
            for (int j = 0; j < e.getYVals().length; j++) {
                float v = e.getYVals()[j], h = v * scale;
                paint.setColor(colors.get(j % colors.size()));
                canvas.drawRect(left, y - h, left + barWidth, y, paint);
                if (entries.size() <= maxVisibleValueCount) {
                    paint.setColor(data.getValueTextColor());
                    canvas.drawText(String.format("%.1f", v), left + barWidth / 2, drawValueAboveBar ? y - h - 2 : y - h / 2 + text / 3, paint);
                }
                y -= h;
            }
            paint.setColor(Color.DKGRAY);
            canvas.drawText(xAxis.label(e.getX()), i * slot + slot / 2, xAxis.position == XAxis.XAxisPosition.BOTTOM ? bottom + text * 1.2f : text * 0.9f, paint);
        }
        // legend: a coloured square and the stack label for each part of a bar, centred under the chart
        String[] labels = set.getStackLabels();
        float legendY = getHeight() - text / 2, x = 0;
        for (String label : labels) x += form + legend.formToTextSpace * density + paint.measureText(label) + legend.xEntrySpace * density;
        x = legend.position == Legend.LegendPosition.BELOW_CHART_CENTER ? (width - x) / 2 : 0;
        paint.setTextAlign(Paint.Align.LEFT);
        for (int j = 0; j < labels.length; j++) {
            paint.setColor(colors.get(j % colors.size()));
            canvas.drawRect(x, legendY - form, x + form, legendY, paint);
            x += form + legend.formToTextSpace * density;
            paint.setColor(Color.DKGRAY);
            canvas.drawText(labels[j], x, legendY, paint);
            x += paint.measureText(labels[j]) + legend.xEntrySpace * density;
        }
    }
}
