// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: the legend's settings.
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendPosition { BELOW_CHART_LEFT, BELOW_CHART_CENTER }

    public LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    public float formSize = 8f, formToTextSpace = 5f, xEntrySpace = 6f; // dp
}
