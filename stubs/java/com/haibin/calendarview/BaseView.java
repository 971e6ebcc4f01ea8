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

    /** The scheme mark takes the day's scheme colour. */
    protected Paint mCurMonthTextPaint = text(0xFF333333), mOtherMonthTextPaint = text(0xFFBBBBBB),
            mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG), mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            mSchemeTextPaint = text(0xFF333333), mSelectTextPaint = text(Color.WHITE), mCurDayTextPaint = text(0xFFFF4081);
    /** Cell size, and the text baseline inside a cell. */
    protected int mItemWidth, mItemHeight;
    protected float mTextBaseLine;

    BaseView(Context context) {
        super(context);
        mSelectedPaint.setColor(0xFF3F51B5);
    }

    private Paint text(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(15 * getResources().getDisplayMetrics().scaledDensity);
        return paint;
    }

    /** Takes the cell size, then lets the subclass prepare (onPreviewHook()). */
    void size(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
        mTextBaseLine = height / 2f - (mCurMonthTextPaint.ascent() + mCurMonthTextPaint.descent()) / 2;
        onPreviewHook();
    }

    /** Called before drawing, once the cell size is known. */
    protected abstract void onPreviewHook();
}
