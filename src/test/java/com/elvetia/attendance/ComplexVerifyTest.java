/*
 * Robolectric tests of the compound check, face frames plus a reading phase, for both login and
 * attendance, and of its failure dialog. Each test prepares the stub server and local user, opens
 * ComplexVerifyAct with ComplexRegTest's open, then uses drive to run it with FACE or NO_FACE
 * input until a stop condition holds or a time limit in milliseconds passes. The outcome is then
 * read from the next started activity, the static AttendanceApp.showTime, or the dialog that
 * answer() returns. That dialog is null while no failure dialog is up.
 */
package com.elvetia.attendance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static com.elvetia.attendance.ComplexRegTest.FACE;
import static com.elvetia.attendance.ComplexRegTest.NO_FACE;
import static com.elvetia.attendance.ComplexRegTest.answer;
import static com.elvetia.attendance.ComplexRegTest.drive;
import static com.elvetia.attendance.ComplexRegTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Compound login and compound attendance and the failure dialog (the 10 s timeout: TimeOutTest). */
@RunWith(RobolectricTestRunner.class)
public class ComplexVerifyTest {
    /**
     * Gives each test a fresh stub server, reached as stub.server, for registration and
     * verification calls.
     */
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    /**
     * Read after the login flow to check that the verified name was stored.
     */
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    @Before
    public void setUp() {
        // Installs the simulated inputs that open and drive rely on; each test needs them before a
        // verify screen is opened.
        ComplexRegTest.installDevices();
        // showTime is static, so it is cleared to keep a stamp left by an earlier test from
        // passing the format checks below.
        AttendanceApp.showTime = "";
    }

    @Test
    public void loginSavesNameAndOpensHome() throws Exception {
        // Registers the staff phone at the stub server so the compound check can succeed.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        LoginAct login = (LoginAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), LoginAct.class));
        ((EditText) login.findViewById(R.id.act_login_et_phone)).setText(TestSupport.STAFF);
        login.findViewById(R.id.act_login_btn_login).performClick();
        Intent[] next = new Intent[1];
        // The login check answers asynchronously, so nextStarted is polled for up to 5 s; the
        // one-element array lets the lambda hand the intent out.
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 5000);
        // Opens exactly the intent the login screen started, extras included.
        ComplexVerifyAct verify = open(next[0]);
        // Success is detected by the verify screen finishing itself.
        drive(verify, FACE, verify::isFinishing, 40000);
        // After a successful compound login the home screen is the next activity started.
        assertEquals(HomeAct.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("张伟", prefs.getString("name"));
        // The login screen must close too, so back does not return to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void attendanceInOfficeSetsShowTime() throws Exception {
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        // Supplies a location fix before verification starts, for the attendance path.
        locateAt(116.3975, 39.9093);
        ComplexVerifyAct verify = open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class)
                .putExtra("name", "张伟"));
        drive(verify, FACE, verify::isFinishing, 40000);
        // No failure dialog was raised, so the attendance was accepted.
        assertNull(answer());
        // The stamp must have the form yyyy-MM-dd HH:mm:ss; the stamp itself is the failure
        // message if it does not.
        assertTrue(AttendanceApp.showTime, AttendanceApp.showTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Opening HomeAct again shows showTime in the attendance-ok dialog.
        TestSupport.launch(new Intent(verify, HomeAct.class)); // back on the home tab
        TextView shown = null;
        // Keeps the last dialog that is showing and holds the message view; if none matches, shown
        // stays null and the assertion below fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.layout_dialog_attendance_ok_tv_msg) != null) shown = d.findViewById(R.id.layout_dialog_attendance_ok_tv_msg);
        }
        assertEquals(AttendanceApp.showTime, shown.getText().toString());
    }

    @Test
    public void faceBackSoonAfterReadingStartsStillCounts() throws Exception {
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        ComplexVerifyAct verify = open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class)
                .putExtra("name", "张伟"));
        // Shows a face until the private isReadingDigits flag turns true.
        drive(verify, FACE, () -> flag(verify, "isReadingDigits"), 40000);
        // Looking away from the prompt until 200 ms into the collection.
        long[] back = {Long.MAX_VALUE};
        drive(verify, NO_FACE, () -> {
            if (back[0] == Long.MAX_VALUE && flag(verify, "collecting")) back[0] = System.currentTimeMillis() + 200;
            return System.currentTimeMillis() > back[0];
        }, 10000);
        // The face returns and the screen runs until it finishes or raises a failure dialog; the
        // null check below requires it to finish.
        drive(verify, FACE, () -> verify.isFinishing() || answer() != null, 40000);
        assertNull(answer());
    }

    @Test
    public void refusalShowsDialogAndCancelCloses() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟"); // not registered: the server refuses (702)
        ComplexVerifyAct verify = open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class)
                .putExtra("name", "张伟"));
        // With no registration the server refuses, so the run stops at the first failure dialog.
        drive(verify, FACE, () -> answer() != null, 40000);
        Dialog failed = answer();
        assertEquals("打卡失败", ((TextView) failed.findViewById(R.id.layout_dialog_small_tv_title)).getText().toString());
        assertEquals("声纹或人脸未注册", ((TextView) failed.findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString());
        // Cancelling the failure dialog must close the verify screen.
        failed.findViewById(R.id.layout_dialog_small_tv_cancel).performClick();
        assertTrue(verify.isFinishing());
    }

    /**
     * Reads a private boolean field of the activity by reflection; a field that does not exist
     * becomes an AssertionError, so the test fails rather than errors.
     */
    private static boolean flag(ComplexVerifyAct verify, String name) {
        try {
            Field f = ComplexVerifyAct.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(verify);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A location fix handed to the app's location client. */
    private static void locateAt(double longitude, double latitude) {
        // The fix is simulated on the shadow LocationManager first, then the helper is started.
        // The wait of up to 5 s covers the fix reaching the helper asynchronously.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        LocationHelper.getInstance().startLocation();
        TestSupport.waitFor(() -> LocationHelper.getInstance().hasLocation(), 5000);
    }
}
