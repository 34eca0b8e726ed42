/*
 * Handles the reminder alarm by reading the last punch time from preferences. Unless that time
 * falls on today, or today is Saturday or Sunday, it posts a notification that opens HomeAct when
 * tapped. Every post uses notification id 0, so a new reminder replaces one that is still shown.
 */
package com.elvetia.attendance.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.DateUtils;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.lib.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // DAY_OF_WEEK is taken from the device's default calendar and time zone.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        final String attendanceTime = PreferenceHelper.getInstance().getString("attendanceTime");
        Date dateTime = null;
        try {
            // An unparseable stored value falls back to now, so a non-empty but unparseable
            // attendanceTime counts as today and suppresses the reminder.
            // The tabs store the punch time as Date.toString() gives it.
            dateTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(attendanceTime);
        } catch (ParseException e) {
            e.printStackTrace();
            dateTime = new Date();
        }

        // An empty attendanceTime always passes this check. Example: a stored punch from this
        // morning makes isSameDay true and the method returns; a punch from yesterday falls
        // through to the weekday test.
        if (!TextUtils.isEmpty(attendanceTime) && DateUtils.isSameDay(new Date(), dateTime)) { //避免重复考勤
            return;
        }

        if (day != Calendar.SUNDAY && day != Calendar.SATURDAY) { //周日、周六不提醒
            Logger.debug("getAction");
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            // The builder uses the application instance, while the title and icon come from the
            // receiver's context.
            NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(AttendanceApp.getInstance())
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText("考勤提醒");
            notifyBuilder.setTicker("考勤提醒");
            notifyBuilder.setLargeIcon(bitmap);
            notifyBuilder.setAutoCancel(true);
            notifyBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

            Intent intentGo = new Intent(AttendanceApp.getInstance(), HomeAct.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across alarms,
            // updating its intent instead of adding another.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(AttendanceApp.getInstance(), 0, intentGo, PendingIntent.FLAG_UPDATE_CURRENT);

            notifyBuilder.setContentIntent(pendingIntent);
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(0, notifyBuilder.build());
        }
    }

}
