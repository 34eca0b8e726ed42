/*
 * Covers voice attendance on VoiceVerifyAct, opened by start() with the phone in the "name" extra,
 * after waiting for loading to end. With voice steps 4 and 5 registered, one reading closes the
 * screen and sets AttendanceApp.showTime to a timestamp. With no registration, two readings show
 * the server's refusal and a third starts TimeOutAct with the speaker auth type. The last two
 * tests check drawing: WaveView's bar counts per frame, counted by bars(), and a LoadingDialog's
 * animation after it is shown again.
 */
package com.elvetia.attendance;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.elvetia.attendance.act.TimeOutAct;
import com.elvetia.attendance.act.VoiceVerifyAct;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.view.LoadingDialog;
import com.elvetia.attendance.view.WaveView;
import com.elvetia.lib.Authenticator;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.elvetia.attendance.ComplexRegTest.holdAndRead;
import static com.elvetia.attendance.ComplexRegTest.readAndGetError;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice attendance by press-and-hold; three failures lead to the timeout screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceVerifyTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    /**
     * Set by start() and read by each test afterwards.
     */
    private VoiceVerifyAct verify;

    @Before
    public void setUp() throws Exception {
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        // The static is cleared so the timestamp check can only pass if this test's reading set
        // it.
        AttendanceApp.showTime = "";
    }

    private void start() throws Exception {
        // as the settings tab starts it
        verify = (VoiceVerifyAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), VoiceVerifyAct.class)
                .putExtra("name", TestSupport.STAFF));
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
    }

    @Test
    public void readDigitsAreUploadedAndClose() throws Exception {
        // Voice registration happens at the server before the screen opens.
        TestSupport.registerAtServer(stub.server, TestSupport.STAFF, 4, 5);
        start();
        holdAndRead(verify.findViewById(R.id.act_voice_verify_btn_record));
        TestSupport.waitFor(verify::isFinishing, 10000);
        // The message argument prints the actual value on failure; the pattern expects the shape
        // yyyy-MM-dd HH:mm:ss.
        assertTrue(AttendanceApp.showTime, AttendanceApp.showTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void thirdFailureOpensTimeout() throws Exception {
        // Nothing is registered here, so every reading is refused.
        start(); // voice not registered: the server refuses
        View record = verify.findViewById(R.id.act_voice_verify_btn_record);
        assertEquals("用户声纹未注册", readAndGetError(record));
        assertEquals("用户声纹未注册", readAndGetError(record));
        // The third failure is read with holdAndRead, since a timeout screen is expected instead
        // of an error.
        holdAndRead(record);
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = TestSupport.nextStarted()) != null, 10000);
        assertEquals(TimeOutAct.class.getName(), next[0].getComponent().getClassName());
        // This is the extra TimeOutAct uses to choose the voice title and picture.
        assertEquals(Authenticator.AuthType.AUTH_TYPE_SPEAKER, next[0].getSerializableExtra("authType"));
    }

    @Test
    public void waveAnimatesItsStartThenDrawsEveryBarOfSpeech() throws Exception {
        start();
        WaveView wave = verify.findViewById(R.id.act_voice_verify_wav_view);
        // 320 samples of 2 bytes fill 640 bytes, which is 20 ms at 16 kHz. A period of 40 samples
        // gives 16000 / 40 = 400 Hz, at amplitude 8000.
        byte[] tone = new byte[640]; // 400 Hz at 16 kHz, 16-bit little-endian as the recorder gives it
        for (int i = 0; i < 320; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * i / 40));
            // The low byte is stored first and the high byte second, for little-endian order.
            tone[2 * i] = (byte) s;
            tone[2 * i + 1] = (byte) (s >> 8);
        }
        wave.setWaveData(tone);
        wave.setVisibility(View.VISIBLE); // as pressing the record button does
        wave.start();
        // animated counts frames that drew 6 bars; last keeps the bar count of the newest frame.
        int animated = 0, last = -1;
        // 200 steps of 10 ms cover 2 s, and a frame is measured only when the view asked to be
        // redrawn.
        for (int ms = 0; ms < 2000; ms += 10) { // a frame is drawn after each invalidate
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (shadowOf(wave).wasInvalidated()) {
                // The flag is cleared so the next step sees only new invalidations.
                shadowOf(wave).clearWasInvalidated();
                last = bars(wave);
                if (last == 6) animated++;
            }
        }
        assertTrue("animation frames drawn: " + animated, animated > 10);
        // By the end, the view must draw 64 bars for the tone.
        assertEquals(64, last);
    }

    @Test
    public void loadingShownAgainAnimatesAgain() throws Exception {
        start();
        // A separate LoadingDialog is built here, not the one the screen used while loading.
        LoadingDialog loading = new LoadingDialog(verify, R.style.custom_dialog_normal);
        loading.show();
        loading.dismiss();
        // One second passes between dismissing and showing again.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        loading.show();
        ImageView gif = loading.findViewById(R.id.layout_progress_dialog_gv);
        Drawable frame = gif.getDrawable();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // A changed drawable object after 200 ms means the animation runs again; the same object
        // would mean it stopped.
        assertNotSame(frame, gif.getDrawable());
    }

    /** Bars the view draws: rectangles taller than twice their width, unlike the square baseline dashes. */
    private static int bars(View view) {
        // The bitmap-less Canvas only records calls through its shadow, so drawing here costs no
        // pixels.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        int bars = 0;
        for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent r = shadowOf(canvas).getDrawnRect(i);
            // For example, a 4-wide, 9-tall rectangle counts as a bar, while a 4 x 4 dash does
            // not.
            if (r.bottom - r.top > 2 * (r.right - r.left)) bars++;
        }
        return bars;
    }
}
