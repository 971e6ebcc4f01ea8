/*
 * Stand-in for CalendarView's CalendarView: a plain view that keeps today, the month shown, the
 * selected day, the scheme (marked) days and the listeners the app sets. It draws the month (or,
 * while its CalendarLayout is shrunk, the selected week) through the MonthView / WeekView subclasses
 * named by the month_view / week_view layout attributes, or a 12-month year view.
 * A tap selects a day (or a month in the year view), a horizontal swipe turns the month (week, year),
 * a vertical swipe shrinks or expands the CalendarLayout.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class CalendarView extends View {

    /** Day selection; a day out of range never comes here. */
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    private final int curYear, curMonth, curDay, itemHeight;
    /** The month shown and the year of the year view. */
    private int year, month, yearViewYear;
    private boolean yearView;
    private Calendar selected;
    private Map<String, Calendar> schemes = new HashMap<>();
    private OnCalendarSelectListener selectListener;
    private OnYearChangeListener yearListener;
    private MonthView monthView;
    private WeekView weekView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int k = 0; k < attrs.getAttributeCount(); k++) {
            if ("month_view".equals(attrs.getAttributeName(k))) {
                monthView = (MonthView) create(context, attrs.getAttributeValue(k));
            } else if ("week_view".equals(attrs.getAttributeName(k))) {
                weekView = (WeekView) create(context, attrs.getAttributeValue(k));
            }
        }
        GregorianCalendar now = new GregorianCalendar();
        year = curYear = now.get(GregorianCalendar.YEAR);
        month = curMonth = now.get(GregorianCalendar.MONTH) + 1;
        curDay = now.get(GregorianCalendar.DAY_OF_MONTH);
        selected = day(curYear, curMonth, curDay);
        itemHeight = (int) (48 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(itemHeight / 3f);
    }

    private static Object create(Context context, String className) {
        try {
            return Class.forName(className).getConstructor(Context.class).newInstance(context);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public int getCurYear() {
        return curYear;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public int getCurDay() {
        return curDay;
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        selectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearListener = listener;
    }

    /** Marks the days of the map (keyed by Calendar.toString()). */
    public void setSchemeDate(Map<String, Calendar> schemes) {
        this.schemes = schemes;
        invalidate();
    }

    /** Back to today: selects it. */
    public void scrollToCurrent() {
        select(day(curYear, curMonth, curDay), false);
    }

    /** Opens the year view of the year. */
    public void showYearSelectLayout(int year) {
        yearView = true;
        yearViewYear = year;
        requestLayout();
        invalidate();
    }

    /** The day, normalised (day 0 is the last of the month before), with its flags. */
    private Calendar day(int y, int m, int d) {
        GregorianCalendar g = new GregorianCalendar(y, m - 1, d);
        Calendar c = new Calendar();
        c.setYear(g.get(GregorianCalendar.YEAR));
        c.setMonth(g.get(GregorianCalendar.MONTH) + 1);
        c.setDay(g.get(GregorianCalendar.DAY_OF_MONTH));
        c.currentMonth = c.getYear() == year && c.getMonth() == month;
        c.currentDay = c.getYear() == curYear && c.getMonth() == curMonth && c.getDay() == curDay;
        return c;
    }

    /** The day selected on turning to a month: today in today's month, else the 1st. */
    private Calendar first(int y, int m) {
        Calendar c = day(y, m, 1);
        return c.getYear() == curYear && c.getMonth() == curMonth ? day(curYear, curMonth, curDay) : c;
    }

    private boolean weekMode() {
        return !yearView && getParent() instanceof CalendarLayout && !((CalendarLayout) getParent()).isExpand();
    }

    /** Cell k (from Sunday) of the selected week or of the month's 6-week grid. */
    private Calendar cell(int k) {
        if (weekMode()) {
            return day(selected.getYear(), selected.getMonth(), selected.getDay() - selected.week() + k);
        }
        return day(year, month, 1 - day(year, month, 1).week() + k);
    }

    private void select(Calendar c, boolean isClick) {
        int oldYear = year;
        year = c.getYear();
        month = c.getMonth();
        selected = day(c.getYear(), c.getMonth(), c.getDay());
        yearView = false;
        requestLayout();
        invalidate();
        if (yearListener != null && year != oldYear) {
            yearListener.onYearChange(year);
        }
        if (selectListener != null) {
            selectListener.onCalendarSelect(selected, isClick);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                (weekMode() ? 1 : 6) * itemHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (yearView) {
            for (int k = 0; k < 12; k++) {
                canvas.drawText((k + 1) + "月", (k % 3 + 0.5f) * getWidth() / 3,
                        (k / 3 + 0.5f) * getHeight() / 4, paint);
            }
            return;
        }
        boolean week = weekMode();
        BaseView view = week ? weekView : monthView;
        if (view == null) {
            return;
        }
        int cellWidth = getWidth() / 7;
        view.size(cellWidth, itemHeight);
        for (int k = 0; k < (week ? 7 : 42); k++) {
            Calendar c = cell(k);
            Calendar scheme = schemes.get(c.toString());
            if (scheme != null) {
                view.mSchemePaint.setColor(scheme.color);
            }
            boolean isSelected = c.toString().equals(selected.toString());
            if (week) {
                weekView.draw(canvas, c, k * cellWidth, scheme != null, isSelected);
            } else {
                monthView.draw(canvas, c, k % 7 * cellWidth, k / 7 * itemHeight, scheme != null, isSelected);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX, dy = event.getY() - downY;
            if (Math.abs(dy) > itemHeight / 2 && Math.abs(dy) > Math.abs(dx)) {
                if (getParent() instanceof CalendarLayout) {
                    ((CalendarLayout) getParent()).setExpand(dy > 0);
                }
            } else if (Math.abs(dx) > itemHeight / 2) {
                turn(dx < 0 ? 1 : -1);
            } else if (yearView) {
                select(first(yearViewYear, (int) (downY * 4 / getHeight()) * 3 + (int) (downX * 3 / getWidth()) + 1), false);
            } else {
                select(cell((int) (downX * 7 / getWidth()) + (weekMode() ? 0 : (int) (downY / itemHeight) * 7)), true);
            }
        }
        return true;
    }

    /** Next (1) or previous (-1) year, week or month. */
    private void turn(int step) {
        if (yearView) {
            yearViewYear += step;
            invalidate();
            if (yearListener != null) {
                yearListener.onYearChange(yearViewYear);
            }
        } else if (weekMode()) {
            select(day(selected.getYear(), selected.getMonth(), selected.getDay() + 7 * step), false);
        } else {
            select(first(year, month + step), false);
        }
    }
}
