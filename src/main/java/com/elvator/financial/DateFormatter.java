package com.elvator.financial;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

/**
 * Period bounds in epoch milliseconds for the queries, which take start inclusive and end
 * exclusive: each end is the midnight that starts the next period. Weeks run Monday to Sunday.
 */
public class DateFormatter {
    private static Calendar today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static long getTodayStart() {
        return today().getTimeInMillis();
    }

    public static long getTodayEnd() {
        Calendar calendar = today();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    public static long getWeekStart() {
        Calendar calendar = today();
        int dayInWeek = calendar.get(Calendar.DAY_OF_WEEK);
        if (dayInWeek == Calendar.SUNDAY) {
            dayInWeek += Calendar.SATURDAY;
        }
        calendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayInWeek);
        return calendar.getTimeInMillis();
    }

    public static long getWeekEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getWeekStart());
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTimeInMillis();
    }

    public static long getMonthStart() {
        return getPeriodStart(1);
    }

    public static long getMonthEnd() {
        return getPeriodEnd(1);
    }

    /**
     * Start of the current month-long period that begins on the given day of the month (a credit
     * card's payment day): this month's day when today is on or after it, else last month's. A
     * day past the month's end stands for its last day.
     */
    public static long getPeriodStart(int day) {
        Calendar calendar = today();
        if (calendar.get(Calendar.DAY_OF_MONTH) < Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MONTH, -1);
        }
        setDay(calendar, day);
        return calendar.getTimeInMillis();
    }

    public static long getPeriodEnd(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getPeriodStart(day));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        setDay(calendar, day);
        return calendar.getTimeInMillis();
    }

    private static void setDay(Calendar calendar, int day) {
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Midnight that starts the first day of the month; month counts from 1.
     */
    public static Calendar getCalendar(int year, int month) {
        return getCalendar(year, month, 1);
    }

    /**
     * Midnight that starts the given day; month counts from 1.
     */
    public static Calendar getCalendar(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar;
    }

    /**
     * The date as the statistics lists write a day: year, month and day each followed by its
     * marker, such as "2024年5月3日" (CountDateMoneyEntity.localizeDate gives the same text).
     */
    public static String formatDate(Context context, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) + context.getString(R.string.year)
                + (calendar.get(Calendar.MONTH) + 1) + context.getString(R.string.month)
                + calendar.get(Calendar.DAY_OF_MONTH) + context.getString(R.string.day);
    }
}
