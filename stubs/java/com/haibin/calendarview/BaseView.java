/*
 * Stand-in for CalendarView's day-drawing base of MonthView and WeekView: the paints and the cell
 * size the app's subclasses draw with. CalendarView sets the size and calls the drawing hooks.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

abstract class BaseView extends View {

    /**
     * h: day text of the month shown, i: day text of other months, n: scheme mark (the day's scheme
     * colour), o: selected mark, p: scheme day text, q: selected day text, r: today's text.
     */
    protected Paint h = text(0xFF333333), i = text(0xFFBBBBBB), n = new Paint(Paint.ANTI_ALIAS_FLAG),
            o = new Paint(Paint.ANTI_ALIAS_FLAG), p = text(0xFF333333), q = text(Color.WHITE), r = text(0xFFFF4081);
    /** Cell width (w) and height (v), text baseline inside a cell (x). */
    protected int w, v;
    protected float x;

    BaseView(Context context) {
        super(context);
        o.setColor(0xFF3F51B5);
    }

    private Paint text(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    /** Takes the cell size, then lets the subclass prepare (a()). */
    void size(int w, int v) {
        this.w = w;
        this.v = v;
        x = v / 2f - (h.ascent() + h.descent()) / 2;
        a();
    }

    /** Called before drawing, once the cell size is known. */
    protected abstract void a();
}
