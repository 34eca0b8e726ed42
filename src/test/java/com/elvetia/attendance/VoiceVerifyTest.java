package com.elvetia.attendance;

import android.content.Intent;
import android.view.View;

import com.elvetia.attendance.act.TimeOutAct;
import com.elvetia.attendance.act.VoiceVerifyAct;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.lib.Authenticator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.elvetia.attendance.ComplexRegTest.holdAndRead;
import static com.elvetia.attendance.ComplexRegTest.readAndGetError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8: voice attendance by press-and-hold; three failures lead to the timeout screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceVerifyTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    private VoiceVerifyAct verify;

    @Before
    public void setUp() throws Exception {
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        AttendanceApp.appTag = "";
    }

    private void start() throws Exception {
        // as the settings tab starts it
        verify = (VoiceVerifyAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), VoiceVerifyAct.class)
                .putExtra("name", TestSupport.STAFF));
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
    }

    @Test
    public void readDigitsAreUploadedAndClose() throws Exception {
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 4, 5);
        start();
        holdAndRead(verify.findViewById(R.id.act_voice_verify_btn_record));
        TestSupport.waitFor(verify::isFinishing, 10000);
        assertTrue(AttendanceApp.appTag, AttendanceApp.appTag.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void thirdFailureOpensTimeout() throws Exception {
        start(); // voice not registered: the server refuses
        View record = verify.findViewById(R.id.act_voice_verify_btn_record);
        assertEquals("用户声纹未注册", readAndGetError(record));
        assertEquals("用户声纹未注册", readAndGetError(record));
        holdAndRead(record);
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 10000);
        assertEquals(TimeOutAct.class.getName(), next[0].getComponent().getClassName());
        assertEquals(Authenticator.AuthType.AUTH_TYPE_SPEAKER, next[0].getSerializableExtra("authType"));
    }
}
