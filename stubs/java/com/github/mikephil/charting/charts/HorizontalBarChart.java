/* Stand-in for MPAndroidChart's HorizontalBarChart: bars drawn from the left, categories up the left side. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * setFitBars here ignores its flag, unlike MPAndroidChart, which pads the x range by half a bar
 * width.
 */
public class HorizontalBarChart extends Chart<BarData> {

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0.5f, true);
    }

    /** Bars always fit here. */
    public void setFitBars(boolean enabled) {
    }

    @Override
    protected void drawSet(Canvas canvas, IDataSet set) {
        float half = getData().getBarWidth() / 2;
        for (int k = 0; k < set.getEntryCount(); k++) {
            Entry e = set.getEntryForIndex(k);
            PointF a = point(e.getX() - half, 0), b = point(e.getX() + half, e.getY());
            paint.setColor(set.getColor(k));
            canvas.drawRect(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), paint);
        }
    }
}
