/*
 * Robolectric tests of leaving the app. A double back press within 3 s is checked through
 * AppUtils's static lastBackPressTime, set by reflection to control the gap between presses. A
 * SecurityManager blocks System.exit so the exit path can run inside the test JVM. Other tests
 * check that stopping HomeAct removes its location listeners. The last one swaps AppInitializer's
 * previousHandler to confirm that the default uncaught-exception handler writes one crash log and
 * then passes the same throwable on.
 */
package com.elvetia.attendance;

import android.app.Activity;
import android.location.LocationManager;
import android.os.Environment;
import android.view.KeyEvent;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.app.AppInitializer;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.StorageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back twice within 3 s leaves the app, the background stops location, a crash leaves a log. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    /**
     * Its shadow lists the registered location listeners, which show whether location was stopped.
     */
    private LocationManager location;

    @Before
    public void setUp() {
        location = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
    }

    @Test
    public void backTwiceWithinThreeSecondsFinishesEveryActivity() throws Exception {
        // A login screen is kept open to check that the exit also finishes activities other than
        // the current one.
        Activity login = Robolectric.buildActivity(LoginAct.class).setup().get();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        Field last = AppUtils.class.getDeclaredField("lastBackPressTime");
        last.setAccessible(true);
        // Zero makes the first press look far from any earlier one, so it only warns.
        last.setLong(null, 0);

        back(home);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A second press after more than 3 s only warns again.
        last.setLong(null, System.currentTimeMillis() - 3500);
        // Resetting makes the assertion below see the toast from this press, not the earlier one.
        ShadowToast.reset();
        back(home);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // A warned press does not finish the activity.
        assertFalse(home.isFinishing());

        // checkPermission allows everything, including removing this manager later. checkExit
        // throws instead of letting System.exit stop the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // This press falls inside 3 s of the previous one, so it takes the exit path.
            back(home);
        } finally {
            System.setSecurityManager(null);
        }
        // The exit finishes every open activity and unregisters location updates.
        assertTrue(home.isFinishing());
        assertTrue(login.isFinishing());
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void goingToTheBackgroundStopsLocation() {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        ActivityController<HomeAct> home = Robolectric.buildActivity(HomeAct.class).setup();
        // A started HomeAct has location listeners registered.
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        // Pause then stop, in lifecycle order, moves the app to the background.
        home.pause().stop();
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void uncaughtExceptionLeavesACrashLogAndReachesThePreviousHandler() throws Exception {
        // The crash log is written to storage, which must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field previous = AppInitializer.class.getDeclaredField("previousHandler");
        previous.setAccessible(true);
        // The real handler is saved and put back in finally, so later tests keep the normal chain.
        Object saved = previous.get(AppInitializer.getInstance());
        List<Throwable> chained = new ArrayList<>();
        // Captures what the crash handler passes on to the previous handler.
        previous.set(AppInitializer.getInstance(), (Thread.UncaughtExceptionHandler) (t, e) -> chained.add(e));
        IllegalStateException crash = new IllegalStateException("boom");
        try {
            // Calls the installed default handler directly on this thread instead of letting an
            // exception escape.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } finally {
            previous.set(AppInitializer.getInstance(), saved);
        }
        // Exactly one file is expected in the crash log directory.
        File[] logs = new File(StorageUtils.getCrashLogDir()).listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("crash_"));
        // The log holds the exception's class and message.
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom"));
        // The previous handler receives the very same throwable.
        assertSame(crash, chained.get(0));
    }

    /**
     * Dispatches only ACTION_DOWN for the back key.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
