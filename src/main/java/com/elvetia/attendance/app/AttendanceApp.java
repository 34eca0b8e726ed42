/*
 * Application that stores itself in a static field for app-wide access, starts analytics, stops
 * location updates when the app goes to the background, and runs AppInitializer. It then creates
 * the PreferenceHelper that getPrefs returns. It uses that helper to turn reminders off on first
 * run and after each version change, recording the current version name. On low memory it calls
 * ActivityStack.exit.
 */
package com.elvetia.attendance.app;

import android.app.Application;

import com.elvetia.attendance.util.ActivityStack;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.lib.util.Logger;

public final class AttendanceApp extends Application {

    private static AttendanceApp instance;
    private static PreferenceHelper prefs;
    public static String showTime = "";

    public static AttendanceApp getInstance() {
        return instance;
    }

    private boolean attendanceOkPending;

    public boolean isAttendanceOkPending() {
        return attendanceOkPending;
    }

    public void setAttendanceOkPending(boolean attendanceOkPending) {
        AttendanceApp.getInstance().attendanceOkPending = attendanceOkPending;
    }

    public PreferenceHelper getPrefs() {
        return prefs;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getInstance returns this object for everything initialised below.
        instance = this;

        initUmeng();

        //注册监听
        ForegroundMonitor.init(this);
        ForegroundMonitor.getInstance().addListener(new ForegroundMonitor.ForegroundListener() {
            @Override
            public void onBecameForeground() {
                Logger.debug("当前程序切换到前台");
            }

            @Override
            public void onBecameBackground() {
                Logger.debug("当前程序切换到后台");
                // Location updates stop whenever the app leaves the foreground, even in the middle
                // of a request.
                LocationHelper.getInstance().stopLocation();
            }
        });

        AppInitializer.getInstance().init();

        prefs = new PreferenceHelper(this);


        //版本区分
        if (!prefs.getBoolean("isFirstRun")) {
            prefs.putBoolean("isFirstRun", true);
            prefs.putBoolean("isRemind", false);
            prefs.putString("versionCode", AppUtils.getVersionName());
        }

        // Example: a stored "1.2" with a running "1.3" turns isRemind off and stores "1.3";
        // BootBroadcastReceiver then stops re-arming the alarm until reminders are turned back on.
        if (!prefs.getString("versionCode").equals(AppUtils.getVersionName())) {
            prefs.putBoolean("isRemind", false);
            prefs.putString("versionCode", AppUtils.getVersionName());
        }
    }

    private void initUmeng() {

        String channel = (String) AppUtils.getMetaData("UMENG_CHANNEL");
        Logger.debug("channel:" + channel);
        com.umeng.analytics.MobclickAgent.startWithConfigure(new com.umeng.analytics.MobclickAgent.UMAnalyticsConfig(this, "YOUR_UMENG_APP_KEY", channel, com.umeng.analytics.MobclickAgent.EScenarioType.E_UM_NORMAL)); //友盟统计

        // Automatic activity tracking is off; BaseFragmentActivity reports resume and pause
        // itself.
        com.umeng.analytics.MobclickAgent.openActivityDurationTrack(false);

        //友盟自定义参数
        com.umeng.onlineconfig.OnlineConfigAgent.getInstance().updateOnlineConfig(instance);
        com.umeng.onlineconfig.OnlineConfigAgent.getInstance().setDebugMode(false);
        Logger.debug("value:" + com.umeng.onlineconfig.OnlineConfigAgent.getInstance().getConfigParams(instance, "android-attendance-isLog"));

        com.umeng.analytics.MobclickAgent.setCatchUncaughtExceptions(false);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(" onLowMemory");
        ActivityStack.getInstance().exit();
    }

    public boolean isLogEnabled() {
        return true;
    }
}
