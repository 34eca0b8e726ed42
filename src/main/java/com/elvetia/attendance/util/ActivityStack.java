/*
 * Keeps a process-wide stack of live activities so other code can reach the foreground activity,
 * finish an activity by its simple class name, or shut the whole app down. Activities are appended
 * as they are pushed, so the last element is the topmost, and lookups scan from the bottom and
 * return the first match. exit() unregisters the update manager, stops location updates, finishes
 * every activity and then ends the process. The stack is static and created on the first push, so
 * the lookups and removal expect pushActivity to have run at least once.
 */
package com.elvetia.attendance.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.lib.util.Logger;
import com.pgyersdk.update.PgyUpdateManager;
import com.umeng.analytics.MobclickAgent;

import java.util.Stack;

public class ActivityStack {
    private static volatile ActivityStack instance;
    /**
     * Static, so it is shared through every reference to the singleton; it stays null until the
     * first pushActivity call.
     */
    private static Stack<Activity> activities;

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * Compares the exact runtime class, so a subclass does not match its parent class; with two
     * instances of one class, the one pushed earliest is returned.
     */
    private Activity findActivity(Class<?> clz) {
        logActivities();
        for (Activity activity : activities) {
            if (activity.getClass().equals(clz)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Compares only getSimpleName, so same-named classes in different packages both match; the
     * earliest pushed one is returned.
     */
    private Activity findActivityByName(String name) {
        logActivities();
        for (Activity activity : activities) {
            if (activity.getClass().getSimpleName().equals(name)) {
                return activity;
            }
        }
        return null;
    }

    public void pushActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack<>();
        }
        Logger.debug("addAct:" + activity.getLocalClassName());
        activities.add(activity);
    }


    /**
     * Returns null instead of throwing when nothing was ever pushed or the stack has been emptied.
     */
    public Activity getTopActivity() {
        if (activities != null && !activities.isEmpty()) {
            return activities.lastElement();
        }
        return null;
    }

    public void removeActivity(Activity activity) {
        Logger.debug("removeAct:" + activity.getLocalClassName());
        // The class lookup only gates the call; Stack.remove then removes by equals, which for
        // activities is this exact instance.
        if (findActivity(activity.getClass()) != null) {
            Logger.debug("removeAct#isHere");
            activities.remove(activity);
        }
    }

    public void finishActivity(String activityName) {
        Logger.debug("removeAct:" + activityName);
        // Only calls finish(); this method does not take the activity off the stack itself.
        Activity activity = findActivityByName(activityName);
        if (activity != null) {
            activity.finish();
        }
    }

    private void finishAllActivities() {

        // finish() here does not change the list, and clear() afterwards empties it whether or not
        // each activity has actually finished yet.
        for (int i = 0; i < activities.size(); i++) {
            if (null != activities.get(i)) {
                activities.get(i).finish();
            }
        }
        activities.clear();
    }

    private void logActivities() {
        for (Activity activity : activities) {
            Logger.debug(activity.toString());
        }
    }

    public void exit() {
        // Update checks and location updates are stopped before the activities are finished and
        // the process is ended.
        PgyUpdateManager.unregister();

        LocationHelper.getInstance().stopLocation();

        finishAllActivities();
        killProcess();
    }

    private void killProcess() {
        try {
            finishAllActivities();
            MobclickAgent.onKillProcess(AttendanceApp.getInstance());
            ActivityManager activityMgr = (ActivityManager) AttendanceApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            activityMgr.killBackgroundProcesses(AttendanceApp.getInstance().getPackageName());
            System.exit(0);
        } catch (Exception e) {
            Logger.error("Exception:" + e.getMessage());
        }
    }
}
