// Stand-in for MPAndroidChart's BarDataSet: the entries and the bar colours (the legend label is not drawn).
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> yVals;
    private int[] colors = {0xFF808080};

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public List<BarEntry> getYVals() {
        return yVals;
    }

    public int[] getColors() {
        return colors;
    }
}
