/*
 * Robolectric tests of the face-only check started from the settings tab. Setup stores the staff
 * user and builds the intent with the phone number as the name extra. One test registers at the
 * stub server and expects the screen to finish with a stamped showTime. The other skips
 * registration and expects the failure dialog with its server message.
 */
package com.elvetia.attendance;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elvetia.attendance.act.FaceVerifyAct;
import com.elvetia.attendance.app.AttendanceApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elvetia.attendance.ComplexRegTest.FACE;
import static com.elvetia.attendance.ComplexRegTest.answer;
import static com.elvetia.attendance.ComplexRegTest.drive;
import static com.elvetia.attendance.ComplexRegTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Face attendance from the settings tab and its failure dialog (its timeout: TimeOutTest). */
@RunWith(RobolectricTestRunner.class)
public class FaceVerifyTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    /**
     * Built fresh in setUp, so each test opens its own copy of the intent.
     */
    private Intent face;

    @Before
    public void setUp() {
        // Installs the simulated inputs that open and drive use.
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        // showTime is static; clearing it keeps an earlier test's stamp from passing the format
        // check.
        AttendanceApp.showTime = "";
        // as the settings tab starts it
        face = new Intent(RuntimeEnvironment.getApplication(), FaceVerifyAct.class).putExtra("name", TestSupport.STAFF);
    }

    @Test
    public void steadyFaceIsUploadedAndCloses() throws Exception {
        // Registration lets the uploaded face be accepted.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 1, 2, 3);
        FaceVerifyAct verify = open(face);
        // Finishing is the success signal; the face-only run gets 20 s, half of the compound
        // limit.
        drive(verify, FACE, verify::isFinishing, 20000);
        assertTrue(AttendanceApp.showTime, AttendanceApp.showTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void refusedShowsDialog() throws Exception {
        // Without registerAtServer the server rejects the face, so drive stops once answer()
        // returns the dialog.
        FaceVerifyAct verify = open(face); // face not registered
        drive(verify, FACE, () -> answer() != null, 20000);
        Dialog failed = answer();
        assertEquals("打卡失败", ((TextView) failed.findViewById(R.id.layout_dialog_small_tv_title)).getText().toString());
        assertEquals("用户人脸未注册", ((TextView) failed.findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString());
    }
}
