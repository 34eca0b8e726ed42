package com.elvetia.attendance;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.elvetia.attendance.util.PreferenceHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test setup: a fresh stub server the app is pointed at, the app's singletons cleared
 * between tests, granted permissions, and waiting for asynchronous answers.
 */
public final class TestSupport {
    public static final String STAFF = "13800138001";
    public static final String UNLISTED = "13900000000";

    private TestSupport() {
    }

    /** Starts a stub server with fresh state and points the app at it. */
    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        System.setProperty("elvetia.server", "http://127.0.0.1:" + server.port());
        resetStatic("com.elvetia.attendance.util.LocationHelper", "instance", null);
        resetStatic("com.elvetia.attendance.util.ActivityStack", "activities", new Stack<Activity>());
        resetStatic("com.elvetia.attendance.fragments.SettingFragment", "prefs", PreferenceHelper.getInstance());
        resetStatic("com.elvetia.attendance.fragments.AttendanceFrag", "isFirstCheck", true);
        resetStatic("com.elvetia.attendance.fragments.AttendanceFrag", "isRequesting", false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return server;
    }

    /** Stores a logged-in user as the login and registration screens do. */
    public static void storeUser(String phone, String name) {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        prefs.putString("phone", phone);
        prefs.putString("name", name);
        prefs.putString("company", "示例科技有限公司");
        prefs.putString("depart", "研发部");
        prefs.putString("flag", "1");
    }

    /** Runs the main looper until the condition holds, letting network threads answer meanwhile. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the app started last, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Creates and resumes the activity an intent names, as the system would. */
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static void resetStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
