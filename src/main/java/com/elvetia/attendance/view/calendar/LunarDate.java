/*
 * Converts a Gregorian instant to ICU's Chinese calendar, which is available from API 24. It keeps
 * the lunar month, day and leap flag for toString to format.
 */
package com.elvetia.attendance.view.calendar;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * 农历日期标签：初一显示月名（闰月加"闰"），其余显示初二..三十.
 */
public class LunarDate {

    private static final String[] MONTHS = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] DIGITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final String[] TENS = {"初", "十", "廿", "三"};

    private final int month;
    private final int day;
    private final boolean leap;

    public LunarDate(Calendar calendar) {
        ChineseCalendar chinese = new ChineseCalendar(calendar.getTime());
        // ICU's month is zero-based, so it indexes MONTHS directly: 0 gives 正月.
        month = chinese.get(ChineseCalendar.MONTH);
        day = chinese.get(ChineseCalendar.DAY_OF_MONTH);
        leap = chinese.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
    }

    @Override
    public String toString() {
        if (day == 1) {
            return (leap ? "闰" : "") + MONTHS[month];
        }
        if (day == 10) {
            return "初十";
        }
        if (day == 20) {
            return "二十";
        }
        if (day == 30) {
            return "三十";
        }
        // The tens digit picks the prefix and the ones digit the numeral: 15 gives 十五, 23 gives 廿三
        // and 5 gives 初五. Days 10, 20 and 30 are handled above because a ones digit of 0 would
        // index -1.
        return TENS[day / 10] + DIGITS[day % 10 - 1];
    }
}
