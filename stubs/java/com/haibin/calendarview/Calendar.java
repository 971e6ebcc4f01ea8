/*
 * Stand-in for CalendarView's Calendar: one day (year, month, day) with the scheme (mark colour and
 * text) the app sets, and the flags the calendar view sets while drawing. Written from the app's calls.
 */
package com.haibin.calendarview;

import java.util.GregorianCalendar;

public class Calendar {

    private int year, month, day;
    /** Scheme (mark) colour and text. */
    int color;
    private String scheme;
    /** Set by CalendarView: in the month shown / today. */
    boolean currentMonth, currentDay;

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setSchemeColor(int color) {
        this.color = color;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** Whether the day is in the month shown. */
    public boolean isCurrentMonth() {
        return currentMonth;
    }

    /** Whether the day is today. */
    public boolean isCurrentDay() {
        return currentDay;
    }

    /** Text under the date: "今日" for today, else the weekday (no lunar calendar here). */
    public String getLunar() {
        return currentDay ? "今日" : "星期" + "日一二三四五六".charAt(week());
    }

    /** Day of the week, 0 for Sunday. */
    int week() {
        return new GregorianCalendar(year, month - 1, day).get(GregorianCalendar.DAY_OF_WEEK) - 1;
    }

    /** yyyyMMdd: the key of the scheme map. */
    @Override
    public String toString() {
        return String.valueOf(year * 10000 + month * 100 + day);
    }
}
