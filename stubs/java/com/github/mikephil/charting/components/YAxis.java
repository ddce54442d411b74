// Stand-in for MPAndroidChart's YAxis: keeps the value formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * Only the formatter; no other axis settings.
 */
public class YAxis {

    private YAxisValueFormatter valueFormatter;

    public void setValueFormatter(YAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public YAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
