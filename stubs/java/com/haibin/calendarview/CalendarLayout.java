/*
 * Stand-in for CalendarView's CalendarLayout: a vertical LinearLayout that keeps whether its
 * CalendarView shows the whole month (expanded) or only the selected week (shrunk).
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CalendarLayout extends LinearLayout {

    private boolean expand = true;

    public CalendarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Whether the whole month is shown. */
    public boolean isExpand() {
        return expand;
    }

    /** Shows the whole month. */
    public void expand() {
        setExpand(true);
    }

    /** Expands or shrinks; a vertical swipe on the CalendarView calls it. */
    void setExpand(boolean expand) {
        this.expand = expand;
        for (int k = 0; k < getChildCount(); k++) {
            getChildAt(k).requestLayout();
        }
    }
}
