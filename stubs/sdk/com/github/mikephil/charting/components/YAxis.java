// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: a y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawTopYLabelEntry = true;

    public void setDrawTopYLabelEntry(boolean draw) { drawTopYLabelEntry = draw; }
}
