package com.elvetia.attendance;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.elvetia.attendance.act.ComplexRegAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.UserInfoAct;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.attendance.view.LoadingDialog;
import com.elvetia.attendance.view.OtpView;
import com.elvetia.lib.ui.view.CameraPreview;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Three rounds of face and voice registration from the user info screen; the devices used by the face flows. */
@RunWith(RobolectricTestRunner.class)
public class ComplexRegTest {
    /** Bytes of 16 kHz 16-bit audio per second. */
    static final int SECOND = 32000;
    /** Audio the microphone gives per recording; the tests change it per case. */
    static final AtomicInteger micBudget = new AtomicInteger(3 * SECOND);
    static final byte[] FACE = faceFrame(200);
    static final byte[] NO_FACE = faceFrame(16);

    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() {
        installDevices();
    }

    @Test
    public void threeRoundsRegisterAndOpenHome() throws Exception {
        Intent info = new Intent(RuntimeEnvironment.getApplication(), UserInfoAct.class)
                .putExtra("name", "张伟").putExtra("phone", TestSupport.STAFF)
                .putExtra("company", "示例科技有限公司").putExtra("depart", "研发部").putExtra("flag", "1");
        UserInfoAct userInfo = (UserInfoAct) TestSupport.launch(info);
        userInfo.findViewById(R.id.act_user_info_btn_next).performClick();
        ComplexRegAct reg = open(TestSupport.nextStarted());
        for (int round = 1; round <= 3; round++) {
            // upright, steady face, digits shown and read (micBudget), upload: until the answer
            drive(reg, FACE, () -> answer() != null, 40000);
            Dialog dialog = answer();
            assertEquals(round < 3 ? "本次采集成功，还需采集 " + (3 - round) + " 次" : "注册成功",
                    ((TextView) dialog.findViewById(R.id.layout_dialog_complex_reg_tv_msg)).getText().toString());
            dialog.findViewById(R.id.layout_dialog_complex_reg_tv_ok).performClick();
            if (round == 1) {
                // back during round 2 asks before leaving; cancel goes on registering
                TextView tips = reg.findViewById(R.id.act_complex_reg_tv_tips);
                drive(reg, FACE, () -> tips.getVisibility() == View.VISIBLE, 10000);
                reg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                Dialog ask = answer();
                assertEquals("还需采集 2 次，确定退出注册吗？", ((TextView) ask.findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString());
                ask.findViewById(R.id.layout_dialog_small_tv_cancel).performClick();
                assertFalse(reg.isFinishing());
            }
        }
        assertEquals(HomeAct.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("张伟", PreferenceHelper.getInstance().getString("name"));
        assertTrue(TestSupport.get(stub.server, "/attendance/v1/phone_check?phone=" + TestSupport.STAFF).contains("\"is_regist\":true"));
    }

    @Test
    public void digitPanelIsResetAndShownWithoutItsSurface() throws Exception {
        ComplexRegAct reg = open(new Intent(RuntimeEnvironment.getApplication(), ComplexRegAct.class)
                .putExtra("phone", TestSupport.STAFF));
        new OtpView(reg).reset(); // before its surface is made
        OtpView otp = reg.findViewById(R.id.act_complex_reg_tv_otp_view);
        surface(otp, false); // the screen goes to the background
        otp.showText(true);
        otp.reset();
        surface(otp, true); // and comes back
        otp.showText(true);
    }

    // ---- devices and flow helpers shared by the face and voice tests ----

    /** A front camera, accelerometer and magnetometer, and a microphone that gives micBudget bytes per recording. */
    static void installDevices() {
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        micBudget.set(3 * SECOND);
        lastMic = null;
        Map<AudioRecord, Mic> mics = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> lastMic = new Mic(micBudget.get())));
    }

    static volatile Mic lastMic;

    /** A voice of a given length (given about 20 times faster than spoken), then silence. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        volatile int left;

        Mic(int bytes) {
            left = bytes;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            sleep(left > 0 ? 1 : 10);
            int n = Math.min(size, left);
            for (int i = 0; i < n; i++) data[offset + i] = (byte) (i % 7 * 9);
            left -= n;
            return n;
        }
    }

    /** Press and hold a record button, say what the microphone gives (micBudget), release. */
    static void holdAndRead(View button) {
        lastMic = null;
        touch(button, MotionEvent.ACTION_DOWN);
        speak();
        touch(button, MotionEvent.ACTION_UP);
    }

    /** Reads into a record button, returns the failure dialog's message and retries (OK). */
    static String readAndGetError(View record) {
        holdAndRead(record);
        TestSupport.waitFor(() -> answer() != null, 10000);
        Dialog failed = answer();
        String msg = ((TextView) failed.findViewById(R.id.layout_dialog_small_tv_msg)).getText().toString();
        failed.findViewById(R.id.layout_dialog_small_tv_ok).performClick();
        TestSupport.waitFor(ComplexRegTest::loadingGone, 5000);
        return msg;
    }

    /** Waits until the user has said all the microphone gives to the recording just started. */
    static void speak() {
        TestSupport.waitFor(() -> lastMic != null && lastMic.left == 0, 10000);
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    /** Creates the activity an intent names, gives its camera a 480x640 surface and shows it. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).create();
        View camera = controller.get().findViewById(R.id.camera_view);
        if (camera != null) {
            shadowOf((SurfaceView) camera).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        }
        T activity = controller.start().postCreate(null).resume().visible().get();
        for (int id : new int[]{R.id.act_complex_reg_tv_otp_view, R.id.act_complex_verify_tv_otp_view}) {
            View otp = activity.findViewById(id);
            if (otp != null) surface((OtpView) otp, true);
        }
        return activity;
    }

    /** The surface a device gives a shown SurfaceView (lockCanvas draws into a bitmap) or takes from a hidden one. */
    private static void surface(OtpView view, boolean given) throws Exception {
        Bitmap screen = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return given ? new Canvas(screen) : null;
            }
        };
        Field f = ShadowSurfaceView.class.getDeclaredField("fakeSurfaceHolder");
        f.setAccessible(true);
        f.set(shadowOf(view), holder);
        if (given) view.surfaceCreated(holder);
        else view.surfaceDestroyed(holder);
    }

    /** No loading dialog is showing. */
    static boolean loadingGone() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof LoadingDialog) return false;
        }
        return true;
    }

    /** The dialog showing the answer (not the loading one), or null. */
    static Dialog answer() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !(d instanceof LoadingDialog)) return d;
        }
        return null;
    }

    /**
     * The phone held upright before the camera showing a frame, until the condition holds. The
     * screens time holds by the wall clock and run their timers on the looper: both advance
     * together here.
     */
    static void drive(Activity act, byte[] frame, BooleanSupplier until, long timeoutMs) {
        SensorManager sensors = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        CameraPreview preview = act.findViewById(R.id.camera_view);
        long end = System.currentTimeMillis() + timeoutMs, last = System.currentTimeMillis();
        while (!until.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 9.8f, 0}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{0, 0, -40}).build());
            Camera camera = camera(preview);
            if (camera != null && shadowOf(camera).isPreviewing()) shadowOf(camera).invokePreviewCallback(frame.clone());
            sleep(40);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    static Camera camera(CameraPreview preview) {
        try {
            Field f = CameraPreview.class.getDeclaredField("camera");
            f.setAccessible(true);
            return (Camera) f.get(preview);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A 640x480 NV21 landscape frame, dark, with a centred 240x240 square of brightness y. */
    static byte[] faceFrame(int y) {
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            int row = i / 640, col = i % 640;
            nv21[i] = (byte) (i >= 640 * 480 ? 128 : row >= 120 && row < 360 && col >= 200 && col < 440 ? y : 16);
        }
        return nv21;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
