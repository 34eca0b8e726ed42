/*
 * Exercises rules of the SDK classes, both through the app's registration and verification screens
 * and by calling them directly. Covered are recording length, wrong digits, a second recording
 * while one runs and its cancel, which error a combined face-and-voice run reports, face sessions
 * run in turn on one VideoController, CameraPreview's surface, camera and overlay handling, face
 * JSON in a decimal-comma locale, and RingBuffer wrap and overrun. Fake devices, the FACE and
 * NO_FACE frames, micBudget and the helpers that drive screens and read dialogs come from
 * ComplexRegTest; each test starts with its devices installed and a user stored.
 */
package com.elvetia.attendance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvetia.attendance.act.ComplexRegAct;
import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.VoiceRegAct;
import com.elvetia.lib.Error;
import com.elvetia.lib.SpeakerModeler;
import com.elvetia.lib.controller.VideoController;
import com.elvetia.lib.face.FaceEngine;
import com.elvetia.lib.face.FaceEngineImpl;
import com.elvetia.lib.face.FrameSource;
import com.elvetia.lib.face.Image;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.RingBuffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StubServer;

import static com.elvetia.attendance.ComplexRegTest.FACE;
import static com.elvetia.attendance.ComplexRegTest.NO_FACE;
import static com.elvetia.attendance.ComplexRegTest.SECOND;
import static com.elvetia.attendance.ComplexRegTest.answer;
import static com.elvetia.attendance.ComplexRegTest.drive;
import static com.elvetia.attendance.ComplexRegTest.readAndGetError;
import static com.elvetia.attendance.ComplexRegTest.micBudget;
import static com.elvetia.attendance.ComplexRegTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's rules as the screens meet them: recording length, busy, cancel, wrong digits, which error a combined run reports, the ring buffer; face sessions one after another, the camera preview, the face info sent. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() {
        ComplexRegTest.installDevices();
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void recordingsUnderTwoOrOverTenSecondsAreRefused() throws Exception {
        View record = voiceReg().findViewById(R.id.act_voice_reg_btn_record);
        // micBudget sets the recording length in SECOND units: one second is under the two-second
        // minimum, eleven over the ten-second maximum.
        micBudget.set(SECOND);
        assertEquals("录音太短,请重新尝试", readAndGetError(record)); // 2007
        micBudget.set(11 * SECOND);
        assertEquals("录音太长,请重新尝试", readAndGetError(record)); // 1413
    }

    @Test
    public void digitsTheServerDidNotIssueAreRefused() throws Exception {
        View record = voiceReg().findViewById(R.id.act_voice_reg_btn_record);
        StubServer other = StubServer.start(0); // the upload reaches a server that never issued these digits
        System.setProperty("elvetia.server", "http://127.0.0.1:" + other.port());
        try {
            assertEquals("数字内容不符,请重新尝试", readAndGetError(record)); // 104
        } finally {
            // Stopped in finally, so the second server never outlives the test even when the
            // assertion fails.
            other.stop();
        }
    }

    @Test
    public void secondRecordingIsBusyAndCancelEndsTheFirst() {
        List<Map<String, Object>> first = new ArrayList<>(), second = new ArrayList<>();
        // Two modelers of the same kind: a records while speak() supplies audio, then b and a
        // second step on a are each refused with 1009, reported to their own lists.
        SpeakerModeler a = modeler(first), b = modeler(second);
        a.nextStep();
        ComplexRegTest.speak();
        b.nextStep();
        a.nextStep(); // the same one again: busy too, and its recording keeps its own result
        ShadowLooper.idleMainLooper();
        assertEquals(1009, ((Error) second.get(0).get("error")).errorCode);
        assertEquals(1009, ((Error) first.get(0).get("error")).errorCode);
        a.cancel();
        // The cancel result comes from another thread, so the test polls until a's list holds a
        // second entry.
        TestSupport.waitFor(() -> first.size() > 1, 5000);
        assertEquals(1010, ((Error) first.get(1).get("error")).errorCode);
    }

    @Test
    public void faceSessionsFollowOneAnotherOnOneController() {
        // A Vector, since session callbacks add entries from their own thread while the test
        // thread reads.
        List<Object> out = new Vector<>();
        AtomicInteger frames = new AtomicInteger();
        // One-element arrays let the anonymous classes see values the test changes between rounds.
        byte[][] shown = {null};
        boolean[] engine = {false};
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(), null) {
            @Override
            public VideoFrame getVideoFrame() {
                // Each frame handed out carries whatever bytes shown[0] holds at that moment, at
                // 640 by 480.
                return new VideoFrame(640, 480, 0, 1, shown[0], false);
            }
        };
        VideoController faces = new VideoController() {
            @Override protected FrameSource createPreview() { return preview; }
            // Returning null models a missing engine for the first start.
            @Override protected FaceEngine createFaceEngine() { return engine[0] ? new FaceEngineImpl(new HashMap<>()) : null; }
            @Override protected void onStart() { }
            @Override protected void onFrameResult(Map<String, Object> result) { frames.incrementAndGet(); }
            @Override protected void onImagesCollected(List<Image> images, List<byte[]> data) { out.add(images.size() + "+" + data.size()); }
            @Override protected void onError(Map<String, Object> result) { out.add(result == null ? "ok" : ((Error) result.get("error")).errorCode); }
            @Override protected void onFinish() { }
            @Override protected void onComplete() { out.add("done"); }
        };
        faces.startWorking(); // no engine: refused, and the controller stays free
        engine[0] = true;
        for (byte[] frame : new byte[][]{FACE, NO_FACE, FACE}) {
            shown[0] = frame;
            int seen = frames.get(), before = out.size();
            faces.startWorking();
            TestSupport.waitFor(() -> frames.get() > seen, 5000);
            faces.startWorking(); // busy: refused, the running session goes on
            faces.finishWorking();
            // A round is over once more than two entries are new and the last one is done.
            TestSupport.waitFor(() -> out.size() > before + 2 && "done".equals(out.get(out.size() - 1)), 5000);
        }
        // Read in groups: the first 1009 is the engine-less start; each round then adds 1009 and
        // done, followed by "1+1", ok, done for a face frame or 601, done for the frame without a
        // face.
        assertEquals(Arrays.asList(1009, 1009, "done", "1+1", "ok", "done", 1009, "done", 601, "done",
                1009, "done", "1+1", "ok", "done"), out);
    }

    @Test
    public void previewStartsOnALateSurfaceFreesItsCameraAndDropsItsOverlay() {
        TestSupport.resetStatic(CameraPreview.class.getName(), "surfaceWidth", 0); // no surface measured yet
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(act);
        CameraPreview preview = new CameraPreview(act, null);
        frame.addView(preview);
        act.setContentView(frame);
        preview.showFaceObjects(true, true);
        // The overlay is added as the frame's second child, after the preview.
        View overlay = frame.getChildAt(1);
        preview.showFaceObjects(false, false); // the overlay leaves and stops redrawing
        assertEquals(1, frame.getChildCount());
        shadowOf(overlay).clearWasInvalidated();
        // A second of looper time would be enough for a periodic redraw to invalidate a
        // still-running overlay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(shadowOf(overlay).wasInvalidated());
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        preview.start(); // the camera opens before the surface is measured
        TestSupport.waitFor(() -> ComplexRegTest.camera(preview) != null, 5000);
        // The size arrives only after the camera opened, and previewing must start then.
        holder.emitSurfaceChanged(0, 480, 640);
        assertTrue(shadowOf(ComplexRegTest.camera(preview)).isPreviewing());
        preview.stopPreview(); // a session ends, a retry opens the camera again, the screen goes
        preview.start();
        TestSupport.waitFor(() -> ComplexRegTest.camera(preview) != null, 5000);
        Camera again = ComplexRegTest.camera(preview);
        // The callback list is copied, so a callback may remove itself while it is iterated;
        // destroying the surface must release the camera the second start opened.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
        assertTrue(shadowOf(again).isReleased());
    }

    @Test
    public void faceInfoJsonKeepsItsDecimalPointInADecimalCommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default formats 12.5 as "12,5"; the JSON must still carry a number that parses
        // back as 12.5.
        Locale.setDefault(Locale.GERMANY);
        try {
            Image image = new Image();
            // Index 2 of face_rect is written to the JSON as "w".
            image.face_rect[2] = 12.5f;
            assertEquals(12.5, new JSONObject(JsonUtils.toJson(image)).getJSONObject("face_rect").getDouble("w"), 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void combinedRunReportsTheFaceErrorBeforeTheVoiceError() throws Exception {
        micBudget.set(SECOND); // the voice fails too (2007)
        // compound attendance: the face leaves while the digits are read
        ComplexVerifyAct verify = open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class));
        // The face error 601 is reported, not the voice's 2007.
        assertEquals("未采集到有效图片,请重新尝试", faceLeavesWhileReading(verify)); // 601
        // The first dialog is closed before registration opens.
        answer().findViewById(R.id.layout_dialog_small_tv_cancel).performClick();
        // registration, the same
        ComplexRegAct reg = open(new Intent(RuntimeEnvironment.getApplication(), ComplexRegAct.class)
                .putExtra("name", "张伟").putExtra("phone", TestSupport.STAFF).putExtra("flag", "1"));
        assertEquals("未采集到有效图片,请重新尝试", faceLeavesWhileReading(reg));
    }

    @Test
    public void combinedRunWithAGoodFaceReportsTheVoiceError() throws Exception {
        micBudget.set(SECOND);
        ComplexVerifyAct verify = open(new Intent(RuntimeEnvironment.getApplication(), ComplexVerifyAct.class));
        // The face passes, so the dialog that appears within 30 seconds carries the voice error.
        drive(verify, FACE, () -> answer() != null, 30000);
        assertEquals("录音太短,请重新尝试", message(answer()));
    }

    @Test
    public void ringBufferWrapsAroundAndDropsUnreadDataWhenOverrun() {
        RingBuffer ring = new RingBuffer(10);
        ring.write(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 8);
        assertEquals(6, ring.read(new byte[6], 0, 6));
        // Capacity 10: 0 to 7 filled slots 0 to 7 and 6 and 7 are still unread; 8 and 9 take slots
        // 8 and 9, and 10 to 12 wrap to slots 0 to 2.
        ring.write(new byte[]{8, 9, 10, 11, 12}, 5); // wraps past the end
        // Before close, a read asking for more than is unread takes nothing.
        assertEquals(0, ring.read(new byte[8], 0, 8)); // only 7 there: nothing taken
        byte[] seven = new byte[7];
        assertEquals(7, ring.read(seven, 0, 7));
        assertArrayEquals(new byte[]{6, 7, 8, 9, 10, 11, 12}, seven);
        ring.write(new byte[]{13, 14, 15, 16, 17}, 5);
        // 13 to 17 fill slots 3 to 7; these six take slots 8, 9 and 0 to 3, passing the reader at
        // slot 3, so reading starts over from the write position.
        ring.write(new byte[]{18, 19, 20, 21, 22, 23}, 6); // the writer passes the reader: unread data dropped
        assertEquals(0, ring.read(new byte[1], 0, 1));
        ring.write(new byte[]{24, 25}, 2);
        byte[] two = new byte[2];
        // Only what was written after the overrun is read: 24 and 25.
        assertEquals(2, ring.read(two, 0, 2));
        assertArrayEquals(new byte[]{24, 25}, two);
        ring.close();
        assertEquals(-1, ring.read(two, 0, 2));
    }

    @Test
    public void ringBufferCountsWhatItReadsDropsDataAWriteRunsOverAndDrainsAWrapWhenClosed() {
        RingBuffer ring = new RingBuffer(10);
        byte[] eight = new byte[8];
        ring.write(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, 8);
        assertEquals(6, ring.read(eight, 0, 6)); // into a larger array
        ring.write(new byte[]{8, 9, 10, 11}, 4); // wraps: 6 to 11 unread
        // After 8 to 11 the reader sits at slot 6 and the writer at slot 2; these five fill slots
        // 2 to 6, reaching the reader.
        ring.write(new byte[]{12, 13, 14, 15, 16}, 5); // runs over the unread 6 without wrapping: unread data dropped
        assertEquals(0, ring.read(eight, 0, 1));
        ring.write(new byte[]{17, 18, 19, 20, 21}, 5); // wraps
        ring.close();
        // Once closed, a read returns what is there even if fewer than asked: 17 to 19 from slots
        // 7 to 9 stop at the buffer's end, and 20 and 21 from slots 0 and 1 follow in the next
        // read.
        assertEquals(3, ring.read(eight, 0, 8)); // the end first, then the start
        assertEquals(2, ring.read(eight, 3, 5));
        assertArrayEquals(new byte[]{17, 18, 19, 20, 21}, Arrays.copyOf(eight, 5));
        // A closed, drained buffer reads -1.
        assertEquals(-1, ring.read(eight, 0, 8));
    }

    private static String faceLeavesWhileReading(Activity act) {
        // Cleared so the wait sees the microphone opened on this screen, not one left from an
        // earlier run.
        ComplexRegTest.lastMic = null;
        drive(act, FACE, () -> ComplexRegTest.lastMic != null, 20000); // the microphone opens for the reading
        // With the microphone open, frames without a face are fed until the result dialog appears.
        drive(act, NO_FACE, () -> answer() != null, 20000);
        return message(answer());
    }

    private VoiceRegAct voiceReg() throws Exception {
        VoiceRegAct reg = (VoiceRegAct) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), VoiceRegAct.class));
        // Waits for loading to finish before the record button is used.
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
        return reg;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString();
    }

    /** A voice enrolment ready to record, as VoiceRegAct sets it up. */
    private static SpeakerModeler modeler(List<Map<String, Object>> results) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", TestSupport.STAFF);
        SpeakerModeler modeler = new SpeakerModeler(RuntimeEnvironment.getApplication(), params);
        modeler.setModelerListener(new SpeakerModeler.SpeakerListener() {
            @Override
            public void onReadyForVoiceModeling() {
            }

            @Override
            public void onEndOfVoice() {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onCollectedAudio(List<byte[]> audio) {
            }

            @Override
            public void onFinishOfModeling(Map<String, Object> result) {
                results.add(result);
            }

            @Override
            public void onError(Error error) {
            }
        });
        modeler.prepare();
        // Idling lets prepare's posted work run, so the modeler is ready before the test's first
        // nextStep.
        ShadowLooper.idleMainLooper();
        return modeler;
    }
}
