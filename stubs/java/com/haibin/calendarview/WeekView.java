/*
 * Stand-in for CalendarView's WeekView: the one-row (week) cell drawing hooks an app subclass fills
 * in; CalendarView calls them for the 7 days of the selected week while its CalendarLayout is shrunk.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class WeekView extends BaseView {

    public WeekView(Context context) {
        super(context);
    }

    /** Selected day's background; returns whether the scheme mark is drawn on it too. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    /** Scheme mark of a marked day. */
    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    /** Day text. */
    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected);

    /** One cell at x: selected background, scheme mark, text. */
    void draw(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        if (isSelected ? onDrawSelected(canvas, calendar, x, hasScheme) && hasScheme : hasScheme) {
            onDrawScheme(canvas, calendar, x);
        }
        onDrawText(canvas, calendar, x, hasScheme, isSelected);
    }
}
