// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: a set of bars as the chart reads it.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getValues();
    List<Integer> getColors();
    String[] getStackLabels();
}
