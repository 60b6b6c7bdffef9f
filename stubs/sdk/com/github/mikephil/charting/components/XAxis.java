// Stand-in for MPAndroidChart (a renderer served by no registry), written from the app's callers: the x axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;
}
