/*
 * Holds app-wide helpers built on the application singleton: double-press exit, version lookup, an
 * update prompt, manifest metadata reads, resource access, a daily 09:20 reminder alarm and
 * MD5-signed request parameters. The update flow runs from showUpdateDialog, which builds a dialog
 * on ActivityStack's top activity, to the static updateListener, which passes the download URL and
 * the top activity to startDownloadTask. Both alarm helpers build the same PendingIntent
 * (AlarmBroadcastReceiver, request code 0, flags 0), so setAlarm cancels any earlier schedule
 * before registering a new one.
 */
package com.elvetia.attendance.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elvetia.attendance.R;
import com.elvetia.attendance.app.AlarmBroadcastReceiver;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.lib.util.Logger;
import com.pgyersdk.update.UpdateManagerListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    /**
     * Time in milliseconds of the last back press that showed the hint; it starts at 0, so the
     * first press always only shows the toast.
     */
    private static long lastBackPressTime;
    /**
     * When triggered from showUpdateDialog, onUpdateAvailable receives the download URL;
     * onNoUpdateAvailable does nothing.
     */
    private static UpdateManagerListener updateListener = new UpdateManagerListener() {
        @Override
        public void onUpdateAvailable(final String result) {
            Activity topActivity = ActivityStack.getInstance().getTopActivity();
            startDownloadTask(topActivity, result);
        }

        @Override
        public void onNoUpdateAvailable() {
        }
    };

    /**
     * 按两次退出
     */
    public static void handleBackPress(Context context) {
        long currentTime = System.currentTimeMillis();
        // Uses a 3000 ms window: a press at 10000 stores the time and toasts, a second press at
        // 12500 (gap 2500) exits, while one at 13500 (gap 3500) restarts the window and toasts
        // again.
        if (currentTime - lastBackPressTime > 3000) {
            lastBackPressTime = currentTime;
            ToastUtil.showToast(context.getString(R.string.exit_click_twice));

        } else {
            ActivityStack.getInstance().exit();
        }
    }

    public static int getVersionCode() {
        Logger.debug(" getVersionNO() ");
        // Returned as 1 if the package lookup throws.
        int versionCode = 1;
        try {
            versionCode = AttendanceApp.getInstance().getPackageManager().getPackageInfo(AttendanceApp.getInstance().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(" Exception:" + e.getMessage());
        }

        return versionCode;
    }

    public static String getVersionName() {
        Logger.debug(" getVersion() ");
        // Returned as "1.0.0" if the package lookup throws.
        String versionName = "1.0.0";
        try {
            versionName = AttendanceApp.getInstance().getPackageManager().getPackageInfo(AttendanceApp.getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(" Exception:" + e.getMessage());
        }
        return versionName;
    }

    public static void showUpdateDialog(final String versionInfo, final String downloadUrl) {

        Logger.debug("showUpdateDialog");
        // The dialog is attached to whichever activity is on top of ActivityStack;
        // setCancelable(false) blocks dismissal by back press, so the user must choose update or
        // later, and "later" has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(ActivityStack.getInstance().getTopActivity())
                .setTitle(getString(R.string.soft_update_title))
                .setMessage(versionInfo)
                .setPositiveButton(getString(R.string.soft_update), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //启动下载任务
                        updateListener.onUpdateAvailable(downloadUrl);
                    }

                })
                .setNegativeButton(getString(R.string.soft_update_later), null)
                .setCancelable(false)
                .show();
    }

    /**
     * Returns null on each failure path (no application instance, no ApplicationInfo, no meta-data
     * bundle, package not found); otherwise returns the value as the Bundle typed it, such as an
     * Integer or a String, hence Object.
     */
    public
    @Nullable
    static Object getMetaData(String key) {
        Context ctx = AttendanceApp.getInstance();
        if (ctx == null) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();

            // GET_META_DATA is required; without it ApplicationInfo.metaData is left null.
            ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

            if (null == ai) {
                return null;
            }
            Bundle bundle = ai.metaData;
            if (null == bundle) {
                return null;
            }

            return bundle.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }
        return null;
    }

    public static String getString(int resId) {
        return AttendanceApp.getInstance().getString(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(AttendanceApp.getInstance(), resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(AttendanceApp.getInstance(), resId);
    }


    public static void cancelAlarm() {
        Logger.debug(" cancelAlarm() ");

        // This must match the intent, request code and flags used in setAlarm, so getBroadcast
        // yields an equivalent PendingIntent that AlarmManager recognises and cancels.
        Intent intent = new Intent(AttendanceApp.getInstance(), AlarmBroadcastReceiver.class);

        PendingIntent sender = PendingIntent.getBroadcast(AttendanceApp.getInstance(), 0, intent, 0);

        AlarmManager alarm = (AlarmManager) AttendanceApp.getInstance().getSystemService(Context.ALARM_SERVICE);

        alarm.cancel(sender);
    }

    public static void setAlarm() {
        Logger.debug(" setAlarm() ");
        // Cancelling first means repeated calls replace the schedule instead of adding a second
        // repeating alarm.
        cancelAlarm();
        Intent intent = new Intent(AttendanceApp.getInstance(), AlarmBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(AttendanceApp.getInstance(), 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        Logger.debug(" year:" + year + " month:" + month + " dayOfMonth:" + dayOfMonth);

        // If parsing fails, this stays at the current time, so the alarm fires now and then
        // repeats daily from this moment.
        long firstTime = System.currentTimeMillis();
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
            // Builds today at 09:20:00 from the calendar fields; Calendar.MONTH is zero-based,
            // hence +1 (month index 2 becomes "3", which the MM pattern still parses).
            Date remindTime = formatter.parse(year + "/" + (month + 1) + "/" + dayOfMonth + " " + "09:20:00");
            Logger.debug("remindTime:" + remindTime.toString());

            Date currentTime = new Date(System.currentTimeMillis());
            //当前时间早于提醒时间，当天提醒
            if (currentTime.before(remindTime)) {

                firstTime = remindTime.getTime();
            }
            //当前时间晚于提醒时间，次日提醒
            else {
                // Moves to tomorrow, then forces 09:20:00; milliseconds keep whatever value the
                // current time had.
                calendar.add(Calendar.DATE, 1);

                calendar.set(Calendar.MINUTE, 20);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.HOUR_OF_DAY, 9);
                Logger.debug(" remindTime:" + calendar.toString());
                firstTime = calendar.getTimeInMillis();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Logger.error(e.getMessage());
        }
        AlarmManager alarm = (AlarmManager) AttendanceApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The first trigger is at firstTime, then it repeats every INTERVAL_DAY (24 hours), waking
        // the device.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY,sender);
    }


    /**
     * Returns a new single-entry map of paramName to the uppercase hex MD5 of mac; static
     * synchronized locks on AppUtils.class.
     */
    public static synchronized
    @NonNull
    Map<String, String> createSignedParams(@NonNull String paramName, @NonNull String mac) {
        Map<String, String> authParam = new HashMap<>();
        String signedMac = md5(mac);
        authParam.put(paramName, signedMac);
        return authParam;
    }

    private static String md5(String value) {
        // Null or empty input gives "" without hashing; the same "" is returned if MD5 is
        // unavailable.
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            byte[] digest = md5.digest(value.getBytes());
            StringBuilder md5Str = new StringBuilder();
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0..255 so negative bytes do not print as
                // "ffffff.."; single digits are padded, e.g. 0x0A gives "a" and then "0a", so the
                // 16-byte digest always becomes 32 characters before upper-casing.
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    s = "0" + s;
                }
                md5Str.append(s);
            }
            return md5Str.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
