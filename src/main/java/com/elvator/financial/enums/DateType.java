/*
 * Named date ranges for filtering. applyRange fills a start and an end Calendar at local midnight,
 * and getStartTime and getEndTime read them back. The end is exclusive, one day past the last
 * included day, so Today runs from today 00:00 to tomorrow 00:00. Custom skips applyRange and
 * takes its bounds from setStartTime and setEndTime. The calendars are fields on the enum
 * constants, so one range is shared by every user of a constant, and a getter throws
 * NullPointerException if neither applyRange nor the matching setter ran first.
 */
package com.elvator.financial.enums;

import android.content.Context;

import com.elvator.financial.R;

import java.util.Calendar;
import java.util.Date;

public enum DateType {
    Today(R.string.today),
    Yesterday(R.string.yesterday),
    Past7Days(R.string.nearly_7_days),
    Past30Days(R.string.nearly_30_days),
    ThisWeek(R.string.this_week),
    LastWeek(R.string.last_week),
    ThisMonth(R.string.this_month),
    LastMonth(R.string.last_month),
    ThisQuarter(R.string.current_quarter),
    ThisYear(R.string.current_year),
    LastYear(R.string.last_year),
    Custom(R.string.custom_time);

    private final int labelResId;
    private Calendar startCalendar;
    private Calendar endCalendar;

    DateType(int labelResId) {
        this.labelResId = labelResId;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    public void setStartTime(Calendar calendar) {
        startCalendar = calendar;
    }

    public void applyRange() {
        if (this == Custom) {
            return;
        }
        // Both bounds start from fresh instances, so any earlier range set on this constant is
        // replaced.
        Calendar calendar = startCalendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        calendar = endCalendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The end defaults to tomorrow's midnight; the cases below move it only for ranges that
        // finish before today.
        calendar.add(Calendar.DAY_OF_MONTH, 1);

        switch (this) {
            case Today:
                // startCalendar 为今天的开始时间
                break;
            case Yesterday:
                startCalendar.add(Calendar.DAY_OF_MONTH, -1);
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case Past7Days:
                // Minus 6 days with the exclusive end at tomorrow gives 7 whole days including
                // today; Past30Days works the same way with 29.
                startCalendar.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case Past30Days:
                startCalendar.add(Calendar.DAY_OF_MONTH, -29);
                break;
            case ThisWeek: {
                int dayInWeek = startCalendar.get(Calendar.DAY_OF_WEEK);
                // DAY_OF_WEEK counts Sunday as 1; making it 8 treats Sunday as the last day of a
                // Monday-first week. On Wednesday (4) the start moves 2 - 4 = -2 days, to Monday.
                if (dayInWeek == Calendar.SUNDAY) {
                    dayInWeek += Calendar.SATURDAY;
                }
                startCalendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayInWeek);
                break;
            }
            case LastWeek: {
                int dayInWeek = startCalendar.get(Calendar.DAY_OF_WEEK);
                if (dayInWeek == Calendar.SUNDAY) {
                    dayInWeek += Calendar.SATURDAY;
                }
                // Calendar.SATURDAY is 7 and serves as a week length here: the start goes to this
                // week's Monday and then one week earlier.
                startCalendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayInWeek - Calendar.SATURDAY);
                // endCalendar 为明天，回退到本周一
                endCalendar.add(Calendar.DAY_OF_MONTH, Calendar.MONDAY - dayInWeek - 1);
                break;
            }
            case ThisMonth:
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LastMonth:
                startCalendar.add(Calendar.MONTH, -1);
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                // Stepping back from tomorrow to today before setting day 1 gives the first of
                // this month as the exclusive end.
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                endCalendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case ThisQuarter: {
                // Rounds the 0-based month down to the first month of its quarter, e.g. May (4)
                // becomes April (3).
                int startMonth = startCalendar.get(Calendar.MONTH) / 3 * 3;
                startCalendar.set(Calendar.MONTH, startMonth);
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            }
            case ThisYear:
                startCalendar.set(Calendar.MONTH, 0);
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LastYear:
                startCalendar.set(Calendar.MONTH, 0);
                startCalendar.set(Calendar.DAY_OF_MONTH, 1);
                startCalendar.add(Calendar.YEAR, -1);

                // The end becomes January 1 of this year, the exclusive bound for last year.
                endCalendar.add(Calendar.DAY_OF_MONTH, -1);
                endCalendar.set(Calendar.MONTH, 0);
                endCalendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
        }
    }

    public void setEndTime(Calendar calendar) {
        endCalendar = calendar;
    }

    public Date getStartTime() {
        return startCalendar.getTime();
    }

    public Date getEndTime() {
        return endCalendar.getTime();
    }

}
