// Stand-in for MPAndroidChart's BarChart: keeps its data and draws one plain bar per entry,
// scaled to the largest value, with the value above and the x label below, under its description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

/**
 * Extends a plain View rather than the library's chart base classes, and draws no axes, grid lines
 * or legend.
 */
public class BarChart extends View {

    private final YAxis axisLeft = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description;

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas the library's chart shows its no-data
        // text.
        if (data == null || data.getDataSet() == null) return;
        List<BarEntry> entries = data.getDataSet().getYVals();
        int[] colors = data.getDataSet().getColors();
        float max = 0;
        for (BarEntry e : entries) max = Math.max(max, e.getVal());
        float text = paint.getTextSize();
        float slot = (float) getWidth() / Math.max(1, data.getXVals().size());
        float base = getHeight() - text * 1.5f, top = text * 2.8f;
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float x = slot * e.getXIndex(), y = max > 0 ? base - (base - top) * e.getVal() / max : base;
            paint.setColor(colors[i % colors.length]);
            canvas.drawRect(x + slot * 0.15f, y, x + slot * 0.85f, base, paint);
            paint.setColor(0xFF000000);
            String value = axisLeft.getValueFormatter() != null
                    ? axisLeft.getValueFormatter().getFormattedValue(e.getVal(), axisLeft) : String.valueOf(e.getVal());
            canvas.drawText(value, x + slot / 2, y - text * 0.3f, paint);
        }
        if (description != null) canvas.drawText(description, getWidth() / 2f, text, paint);
        for (int i = 0; i < data.getXVals().size(); i++)
            canvas.drawText(data.getXVals().get(i), slot * i + slot / 2, getHeight() - text * 0.3f, paint);
    }
}
