/*
 * Stand-in for CalendarView's MonthView: the month-grid cell drawing hooks an app subclass fills in;
 * CalendarView calls them for each of the 42 cells.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class MonthView extends BaseView {

    public MonthView(Context context) {
        super(context);
    }

    /** Selected day's background; returns whether the scheme mark is drawn on it too. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme);

    /** Scheme mark of a marked day. */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y);

    /** Day text. */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected);

    /** Told the cell's position before it is drawn. */
    protected void onLoopStart(int x, int y) {
    }

    /** One cell at (x, y): selected background, scheme mark, text. */
    void draw(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        onLoopStart(x, y);
        if (isSelected ? onDrawSelected(canvas, calendar, x, y, hasScheme) && hasScheme : hasScheme) {
            onDrawScheme(canvas, calendar, x, y);
        }
        onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
    }
}
