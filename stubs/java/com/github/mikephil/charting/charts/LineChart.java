/* Stand-in for MPAndroidChart's LineChart: each data set drawn as a line through its points. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs, 0, false);
    }

    @Override
    protected void drawSet(Canvas canvas, IDataSet set) {
        paint.setColor(set.getColor(0));
        // Fixed stroke and dot size in this stub; MPAndroidChart takes line width and circle
        // radius from each data set.
        paint.setStrokeWidth(3);
        PointF last = null;
        for (int k = 0; k < set.getEntryCount(); k++) {
            Entry e = set.getEntryForIndex(k);
            PointF p = point(e.getX(), e.getY());
            if (last != null) {
                canvas.drawLine(last.x, last.y, p.x, p.y, paint);
            }
            canvas.drawCircle(p.x, p.y, 4, paint);
            last = p;
        }
    }
}
