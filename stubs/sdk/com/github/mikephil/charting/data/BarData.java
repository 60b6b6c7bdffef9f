// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: the data sets a chart shows.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;
    private int valueTextColor = Color.BLACK;
    private float yMax;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() { return dataSets.size(); }
    public IBarDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
    public List<IBarDataSet> getDataSets() { return dataSets; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
    public float getYMax() { return yMax; }

    /** Recomputes the highest stack after the entries changed. */
    public void notifyDataChanged() {
        yMax = 0;
        for (IBarDataSet set : dataSets) for (BarEntry e : set.getValues()) yMax = Math.max(yMax, e.getY());
    }
}
