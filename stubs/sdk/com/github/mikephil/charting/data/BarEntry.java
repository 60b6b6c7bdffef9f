// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: one stacked bar.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float x;
    private final float[] yVals;

    public BarEntry(float x, float[] yVals) {
        this.x = x;
        this.yVals = yVals;
    }

    public float getX() { return x; }
    public float[] getYVals() { return yVals; }

    public float getY() {
        float sum = 0;
        for (float v : yVals) sum += v;
        return sum;
    }
}
