/*
 * Covers voice registration on VoiceRegAct, which needs two press-and-hold readings.
 * readBothGroups launches the screen with the "phone" extra and waits for loading to end. It reads
 * the first group, waits for the progress label to show step 2, then reads the second. On success
 * the screen finishes with a toast and the server's speaker_check shows the voice registered. A
 * front server that garbles the second "/regist" reply must instead produce an error dialog and
 * keep the screen open.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elvetia.attendance.act.VoiceRegAct;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.elvetia.attendance.ComplexRegTest.answer;
import static com.elvetia.attendance.ComplexRegTest.holdAndRead;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Voice registration in two press-and-hold steps from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRegTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() {
        // ComplexRegTest.installDevices is run before the screen opens, as in the other voice and
        // compound tests.
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void twoGroupsReadRegisterTheVoice() throws Exception {
        VoiceRegAct reg = readBothGroups();
        TestSupport.waitFor(reg::isFinishing, 10000);
        assertEquals("声纹注册成功", ShadowToast.getTextOfLatestToast());
        // The server's own state is checked, not only the app's toast.
        assertTrue(TestSupport.get(stub.server, "/attendance/v1/speaker_check?phone=" + TestSupport.STAFF)
                .contains("\"speaker\":{\"registered\":\"True\""));
    }

    @Test
    public void unreadableReplyToTheSecondGroupIsAnError() throws Exception {
        // n = 2 hits only the second request ending in "/regist", which is the second group's
        // upload; the first is passed to the stub.
        HttpServer front = TestSupport.front(stub.server, "/regist", 2, "<html>502 Bad Gateway</html>");
        try {
            VoiceRegAct reg = readBothGroups();
            // Polls until ComplexRegTest.answer returns a dialog, then reads its message view.
            TestSupport.waitFor(() -> answer() != null, 10000);
            assertEquals("服务器响应无法解析（无效JSON）.", ((TextView) answer().findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString());
            // An unreadable reply must not close the screen.
            assertFalse(reg.isFinishing());
        } finally {
            front.stop(0);
        }
    }

    /** Opens the screen from the settings tab and reads its two digit groups in turn. */
    private static VoiceRegAct readBothGroups() throws Exception {
        VoiceRegAct reg = (VoiceRegAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), VoiceRegAct.class)
                .putExtra("phone", TestSupport.STAFF));
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
        View record = reg.findViewById(R.id.act_voice_reg_btn_record);
        TextView progress = reg.findViewById(R.id.act_voice_reg_tv_progress);
        holdAndRead(record);
        // Waiting for the step-2 label before the second hold keeps the two readings apart.
        TestSupport.waitFor(() -> "第2步/共 2 步".equals(progress.getText().toString()), 10000);
        holdAndRead(record);
        return reg;
    }
}
