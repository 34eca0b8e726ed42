/*
 * Compares two dates by calendar year, month and day in the device's default time zone, ignoring
 * the time of day. isSameDay hands clones of the inputs to Calendar, while isSameDayDirect passes
 * them as they are; both compare the same three fields.
 */
package com.elvetia.attendance.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    /**
     * A null argument throws NullPointerException when clone() is called on it.
     */
    public static boolean isSameDay(Date date1, Date date2){
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime((Date)date1.clone());

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime((Date)date2.clone());

        return    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                &&cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameDayDirect(Date date1, Date date2){
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        return    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                &&cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
                && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }
}
