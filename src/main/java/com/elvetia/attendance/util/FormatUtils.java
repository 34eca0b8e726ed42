/*
 * Formats strings, the current date, an 8-character code split into two groups of four, the
 * current weekday as a Chinese label, and two-digit numbers. Each method builds its own formatter
 * per call, so no formatter instance is shared between calls.
 */
package com.elvetia.attendance.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FormatUtils {
    public static String format(String format, Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    public static String formatDate(String pattern) {
        Date date = new Date();
        // Formats the current moment in the device's default time zone, using Locale.CHINA for any
        // locale-dependent text in the pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
        return sdf.format(date);
    }

    /**
     * Any input that is not exactly 8 characters, including null or empty, becomes "00000000";
     * e.g. "12345678" gives "1234 5678" and "123" gives "0000 0000".
     */
    public static String formatGroupedDigits(String digits) {
        if (TextUtils.isEmpty(digits)) {
            digits = "00000000";
        }
        if (digits.length() != 8) {
            digits = "00000000";
        }
        return digits.substring(0, 4) + " " + digits.substring(4, 8);
    }

    public static String getChineseWeekday() {
        Calendar now = Calendar.getInstance();
        // The weekday is read in GMT+8 whatever the device zone is; DAY_OF_WEEK runs from 1
        // (Sunday) to 7 (Saturday), and the result carries two leading spaces.
        now.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String result = String.valueOf(now.get(Calendar.DAY_OF_WEEK));

        if ("1".equals(result)) {
            result = "日";
        } else if ("2".equals(result)) {
            result = "一";
        } else if ("3".equals(result)) {
            result = "二";
        } else if ("4".equals(result)) {
            result = "三";
        } else if ("5".equals(result)) {
            result = "四";
        } else if ("6".equals(result)) {
            result = "五";
        } else if ("7".equals(result)) {
            result = "六";
        }

        return "  星期" + result;
    }

    public static String formatTwoDigits(int number) {
        // Pads to at least two digits: 7 gives "07", 12 gives "12", 123 gives "123".
        return new DecimalFormat("00").format(number);
    }
}
