/*
 * Decides whether the app is in the foreground by counting activity starts minus stops through the
 * registered lifecycle callbacks. It tells every added listener when that count rises from zero or
 * falls back to it. init must run before getInstance, which returns null until then.
 */
package com.elvetia.attendance.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 前后台切换监听：已启动的Activity数由0变1为前台，由1变0为后台.
 */
public class ForegroundMonitor implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static ForegroundMonitor instance;
    private final List<ForegroundListener> listeners = new ArrayList<>();
    private int startedCount;

    public static void init(Application application) {
        instance = new ForegroundMonitor();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static ForegroundMonitor getInstance() {
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        // Listeners must not be added from inside a callback, because the for-each loops below
        // would then throw ConcurrentModificationException.
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Moving from one activity to the next fires nothing: the new activity starts before the
        // old one stops, so the count goes 1, 2, 1.
        if (++startedCount == 1) {
            for (ForegroundListener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedCount == 0) {
            for (ForegroundListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
