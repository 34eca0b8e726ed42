/*
 * Checks TimeOutAct's title and help picture for each auth type. It also checks which controls
 * close only the timeout screen and which also close the screen that opened it. Face and compound
 * verification are opened through ComplexRegTest.open and left idle for 10 s of looper time until
 * they start the timeout screen. The voice case launches TimeOutAct directly with the
 * AUTH_TYPE_SPEAKER extra. assertScreen compares the title text and the resource ID the help
 * drawable was loaded from.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.FaceVerifyAct;
import com.elvetia.attendance.act.TimeOutAct;
import com.elvetia.lib.Authenticator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeout screen's title and picture by auth type; retry closes it; exit and back close the flow. */
@RunWith(RobolectricTestRunner.class)
public class TimeOutTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() {
        // ComplexRegTest.installDevices is run before any verification screen opens; the user
        // stored next is also shared with those tests.
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void faceTimeoutShowsFacePictureAndBackClosesTheFlow() throws Exception {
        FaceVerifyAct face = ComplexRegTest.open(new Intent(RuntimeEnvironment.getApplication(), FaceVerifyAct.class));
        // Ten seconds pass on the fake looper clock with no input given to the face screen.
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        TimeOutAct timeout = (TimeOutAct) TestSupport.launch(TestSupport.nextStarted());
        assertScreen(timeout, "验证超时", R.drawable.timeout_face);
        // Opening the timeout screen leaves the face screen open; only the back key below closes
        // both.
        assertFalse(face.isFinishing());
        // Only an ACTION_DOWN event is sent; the check is that this alone finishes both screens.
        timeout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(timeout.isFinishing());
        assertTrue(face.isFinishing());
    }

    @Test
    public void compoundTimeoutShowsCompoundPictureAndExitClosesTheFlow() throws Exception {
        ComplexVerifyAct verify = ComplexRegTest.open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class));
        // Waits for loading to end first, so the 10 s idle starts only after the screen is ready.
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        TimeOutAct timeout = (TimeOutAct) TestSupport.launch(TestSupport.nextStarted());
        assertScreen(timeout, "验证超时", R.drawable.timeout_compound);
        // The top bar's left view is the exit, which here finishes the compound screen as well.
        timeout.findViewById(R.id.layout_top_tv_left).performClick();
        assertTrue(timeout.isFinishing());
        assertTrue(verify.isFinishing());
    }

    @Test
    public void voiceTimeoutShowsVoicePictureAndRetryClosesIt() throws Exception {
        TimeOutAct timeout = (TimeOutAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), TimeOutAct.class)
                .putExtra("authType", Authenticator.AuthType.AUTH_TYPE_SPEAKER)); // as the voice screens start it
        // The voice case uses a different title from the face and compound cases.
        assertScreen(timeout, "操作超时", R.drawable.timeout_voice);
        timeout.findViewById(R.id.act_timeout_btn_retry).performClick();
        // Retry finishes only the timeout screen; no other screen was opened in this test.
        assertTrue(timeout.isFinishing());
    }

    private static void assertScreen(TimeOutAct timeout, String title, int picture) {
        assertEquals(title, ((TextView) timeout.findViewById(R.id.layout_top_tv_title)).getText().toString());
        // getCreatedFromResId compares the drawable's source resource instead of its pixels.
        assertEquals(picture, shadowOf(((ImageView) timeout.findViewById(R.id.act_timeout_iv_help)).getDrawable()).getCreatedFromResId());
    }
}
