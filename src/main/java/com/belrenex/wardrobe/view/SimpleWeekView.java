package com.belrenex.wardrobe.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;

/**
 * Week-row counterpart of SimpleMonthView. Circles are centred vertically at mItemHeight / 2, and
 * text is drawn at mTextBaseLine, with no y offset.
 */
public class SimpleWeekView extends WeekView {

    /**
     * 选中圆环半径
     */
    private int circleRadius;

    public SimpleWeekView(Context context) {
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
     * @param hasScheme 是否是标记的日期
     * @return 因为这里背景是个圆，所以返回false
     */
    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        // 能到进这里，说明该日期已经被选选了
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, circleRadius, mSelectedPaint);
        return false;
    }

    /**
     * 绘制圆环
     *
     * @param canvas   canvas
     * @param calendar 日历日期 {@link Calendar}
     * @param x 日历Card x起点坐标
     */
    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // 画个环绕的线
        canvas.drawCircle(x + mItemWidth / 2, mItemHeight / 2, circleRadius, mSchemePaint);
    }

    /**
     * 绘制文本
     * @param canvas 画布
     * @param calendar 日历日期 {@link Calendar}
     * @param x 日历Card x起点坐标
     * @param hasScheme 是否是标记的日期
     * @param isSelected 是否选中
     */
    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {

        final int cx = x + mItemWidth / 2;

        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine, mSelectTextPaint);
            // Returning here keeps selected days out of the scheme branches below.
            return;
        }

        if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine,
                    calendar.isCurrentDay() ? mCurDayTextPaint : (calendar.isCurrentMonth() ? mSchemeTextPaint : mSchemeTextPaint));
        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, mTextBaseLine,
                    calendar.isCurrentDay() ? mCurDayTextPaint : (calendar.isCurrentMonth() ? mCurMonthTextPaint : mCurMonthTextPaint));
        }
    }

    @Override
    protected void onPreviewHook() {
        // Same radius rule as SimpleMonthView: integer division first, so 100 and 83 give 32. It
        // stays 0 until this runs.
        circleRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2;
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }


}
