package com.belrenex.wardrobe.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

/**
 * Month grid cell drawing: a circle drawn with mSelectedPaint, a circle drawn with mSchemePaint, and the
 * day number text.
 */
public class SimpleMonthView extends MonthView {

    /**
     * 选中圆环半径
     */
    private int circleRadius;

    public SimpleMonthView(Context context) {
        super(context);
        // 使用软件绘制，使BlurMaskFilter生效
        setLayerType(View.LAYER_TYPE_SOFTWARE, mSelectedPaint);
        mSelectedPaint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.SOLID));
    }

    /**
     * 日历网格中选中日期的绘制
     * @param canvas 画布
     * @param calendar 日历日期 {@link Calendar}
     * @param x 日历Card x起点坐标
     * @param y 日历Card y起点坐标
     * @param hasScheme 是否是标记的日期
     * @return 因为这里背景是个圆，所以返回false
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // 能到进这里，说明该日期已经被选选了
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, circleRadius, mSelectedPaint);
        return false;
    }

    /**
     * 绘制圆环
     *
     * @param canvas   canvas
     * @param calendar 日历日期 {@link Calendar}
     * @param x        日历Card x起点坐标
     * @param y        日历Card y起点坐标
     */
    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // 画个环绕的线
        canvas.drawCircle(x + mItemWidth / 2, y + mItemHeight / 2, circleRadius, mSchemePaint);
    }

    /**
     * 绘制文本
     * @param canvas 画布
     * @param calendar 日历日期 {@link Calendar}
     * @param x 日历Card x起点坐标
     * @param y 日历Card y起点坐标
     * @param hasScheme 是否是标记的日期
     * @param isSelected 是否选中
     */
    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final float baselineY = mTextBaseLine + y;

        final int cx = x + mItemWidth / 2;

        // Selected days use mSelectTextPaint regardless of scheme, so selection styling wins over
        // scheme styling.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint : (calendar.isCurrentMonth() ? mSchemeTextPaint : mOtherMonthTextPaint));
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint : (calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint));
        }
    }

    /**
     * Nothing to do here; the radius is computed in onPreviewHook() instead.
     */
    @Override
    protected void onLoopStart(int x, int y) {

    }

    @Override
    protected void onPreviewHook() {
        // Integer division happens before doubling. Values 100 and 83 give 83 / 5 * 2 = 32.
        // circleRadius stays 0 until this runs.
        circleRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        // Stroke style makes circles drawn with mSchemePaint outlines instead of filled discs.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }
}
