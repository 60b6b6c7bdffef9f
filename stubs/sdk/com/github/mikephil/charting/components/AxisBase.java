// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: an axis' settings.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    public float axisMinimum;
    public IAxisValueFormatter valueFormatter;
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** The label of a value: the formatter's, or the value itself. */
    public String label(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : String.valueOf(value);
    }
}
