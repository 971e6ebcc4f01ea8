/*
 * Stand-in for MPAndroidChart's chart base: a plain view that keeps the data, axes and no-data text
 * set on it and draws the entries simply (the subclass draws each data set; the x labels come from the
 * x axis value formatter). Touch, zoom, animation, grid and border settings are ignored.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public abstract class Chart<D extends ChartData<?>> extends View {

    private D data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private String noDataText = "";
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Room beside each x end (half a bar for bar charts); x runs up the left side when horizontal. */
    private final float pad;
    private final boolean horizontal;
    /** Ranges and label room of the current drawing. */
    private float xLo, xHi, yLo, yHi, left, bottom;

    Chart(Context context, AttributeSet attrs, float pad, boolean horizontal) {
        super(context, attrs);
        this.pad = pad;
        this.horizontal = horizontal;
    }

    public void setData(D data) {
        this.data = data;
        invalidate();
    }

    public D getData() {
        return data;
    }

    /**
     * Sets the data to null in this stub, so getData returns null afterwards; MPAndroidChart's
     * clearValues empties the data's sets and keeps the data object.
     */
    public void clearValues() {
        data = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /**
     * Only redraws in this stub; MPAndroidChart animates the entries in over the given durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * These zoom, drag, grid and border setters do nothing in this stub; in MPAndroidChart they
     * change touch handling and what is drawn.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setGridBackgroundColor(int color) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setBorderColor(int color) {
    }

    public void setBorderWidth(float width) {
    }

    /** Screen point of the value (x, y). */
    protected PointF point(float x, float y) {
        float fx = (x - xLo) / (xHi - xLo), fy = (y - yLo) / (yHi - yLo);
        float width = getWidth() - left - 10, height = getHeight() - bottom - 10;
        return horizontal ? new PointF(left + fy * width, 10 + height - fx * height)
                : new PointF(left + fx * width, 10 + height - fy * height);
    }

    /** Draws one data set with paint and point(). */
    protected abstract void drawSet(Canvas canvas, IDataSet set);

    /**
     * This stub draws no y axes or description, while MPAndroidChart draws both value axes and an
     * enabled description.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = 12 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        paint.setColor(Color.GRAY);
        int count = 0;
        xLo = Float.MAX_VALUE;
        xHi = -Float.MAX_VALUE;
        yLo = 0;
        yHi = 1;
        for (int s = 0; data != null && s < data.getDataSetCount(); s++) {
            IDataSet set = data.getDataSetByIndex(s);
            for (int k = 0; k < set.getEntryCount(); k++, count++) {
                Entry e = set.getEntryForIndex(k);
                xLo = Math.min(xLo, e.getX());
                xHi = Math.max(xHi, e.getX());
                yLo = Math.min(yLo, e.getY());
                yHi = Math.max(yHi, e.getY());
            }
        }
        if (count == 0) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        xLo = Float.isNaN(xAxis.getAxisMinimum()) ? xLo - pad : xAxis.getAxisMinimum();
        xHi = Math.max(xHi + pad, xLo + 1);
        left = horizontal ? getWidth() / 4f : textSize;
        bottom = textSize * 2;
        int step = Math.max(1, Math.round((xHi - xLo) / Math.max(1, xAxis.getLabelCount())));
        paint.setTextAlign(horizontal ? Paint.Align.RIGHT : Paint.Align.CENTER);
        for (int v = (int) Math.ceil(xLo); v <= xHi; v += step) {
            String label = xAxis.getValueFormatter() == null ? String.valueOf(v)
                    : xAxis.getValueFormatter().getFormattedValue(v, xAxis);
            PointF p = point(v, yLo);
            if (horizontal) {
                canvas.drawText(label, p.x - 4, p.y + textSize / 3, paint);
            } else {
                canvas.drawText(label, p.x, p.y + textSize * 1.5f, paint);
            }
        }
        for (int s = 0; s < data.getDataSetCount(); s++) {
            drawSet(canvas, data.getDataSetByIndex(s));
        }
    }
}
