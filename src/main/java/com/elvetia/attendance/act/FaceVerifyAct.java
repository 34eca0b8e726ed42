/*
 * Runs a face-based attendance check. While the screen is in front it builds an Authenticator over
 * the camera preview and reads the accelerometer and magnetometer until the phone is held upright,
 * then starts face work. Status maps from the authenticator drive the on-screen tips and, once a
 * face has been held steady long enough, the call that finishes capture. onFinish parses the
 * result, logs an analytics event, and either closes the screen or shows an error dialog whose OK
 * button restarts the check. Each start posts a 10-second timer that hands off to TimeOutAct if no
 * result comes first, and pausing cancels any running work.
 */
package com.elvetia.attendance.act;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elvetia.attendance.R;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.BitmapUtil;
import com.elvetia.attendance.util.FaceState;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.SoundPlayer;
import com.elvetia.lib.Authenticator;
import com.elvetia.lib.network.model.AttendanceBean;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//人脸识别
public class FaceVerifyAct extends BaseActivity implements SensorEventListener, View.OnClickListener {
    /**
     * Called for every status map from the authenticator. The finish check runs first, so it still
     * fires after tips are locked. The rest picks one tip by priority: upright phone, detected
     * face, the area_large, area_small and posture flags (0 means failing), range, then multiple
     * faces. The steady-hold timer runs only when every check passes. Example: a first passing
     * status at t=0 sets holdStartTime, a status at t=900 ms with faceCount 1 finishes capture,
     * and a passing status after 1000 ms locks the tips.
     */
    private void handleAuthInfo(Map<String, Object> authInfo) {
        // Unboxes directly, so the map must hold an Integer under faceCount or this line throws.
        int faceCount = (Integer) authInfo.get("faceCount");
        if (isHoldingStill && faceCount > 0 && System.currentTimeMillis() - holdStartTime > 800) {
            // 保持稳定的状态，已经满足指定的时间，调用 finishWorking
            timeoutHandler.removeCallbacksAndMessages(null);
            outlineView.setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_light));
            // Moving state to Idle makes finishWorking run once per start, so later statuses from
            // the same hold skip this block.
            if (state == FaceState.Working) {
                showLoading();
                state = FaceState.Idle;
                authenticator.finishWorking();
                // The tip sound is posted on uiHandler 80 ms later instead of being played inline.
                uiHandler.postDelayed(() -> playTipSound(), 80);
                tipsView.setVisibility(View.GONE);
                tipsView.setText("");
            }
        }
        // Once locked, tips stay as they are until startAuth clears tipsLocked. Each failing
        // branch below also clears isHoldingStill, so the hold timer starts again from zero on the
        // next passing status.
        if (tipsLocked) {
            return;
        }
        String newTips = "";
        if (!isVertical) {
            newTips = getString(R.string.tips_vertical_phone);
            isHoldingStill = false;
        } else {
            if ((boolean) authInfo.get("is_detected_face")) {
                if ((int) authInfo.get("area_large") == 0) {
                    newTips += getString(R.string.tips_area_large);
                    isHoldingStill = false;
                } else if ((int) authInfo.get("area_small") == 0) {
                    newTips += getString(R.string.tips_area_small);
                    isHoldingStill = false;
                } else if ((int) authInfo.get("posture") == 0) {
                    newTips += getString(R.string.tips_posture);
                    isHoldingStill = false;
                } else if (!(boolean) authInfo.get("is_range")) {
                    newTips = getString(R.string.tips_rang);
                    isHoldingStill = false;
                } else if ((boolean) authInfo.get("is_multi_face")) {
                    newTips = getString(R.string.tips_multi_face);
                    isHoldingStill = false;
                } else {
                    newTips = getString(R.string.tips_keep);
                    if (!isHoldingStill) {
                        // 在初次保持人脸稳定的情况下
                        tipsView.setVisibility(View.VISIBLE);
                        tipsView.setText(newTips);
                        isHoldingStill = true;
                        holdStartTime = System.currentTimeMillis();
                        //清除前面缓存的图片
                        authenticator.clearImageCache();
                        // stableHold keeps onSensorChanged from replacing this tip with the
                        // upright-phone hint while the face is held.
                        stableHold = true;
                    } else if (System.currentTimeMillis() - holdStartTime > 1000) {
                        // 满足一定的时间之后锁定提示，不再更新
                        tipsLocked = true;
                        // With both flags cleared, the finish check at the top stops firing for
                        // this hold. stableHold is false again, but tipsLocked still keeps
                        // onSensorChanged from changing the tip.
                        isHoldingStill = false;
                        stableHold = false;
                    }
                }
            } else {
                newTips = getString(R.string.tips_rang);
                isHoldingStill = false;
            }
        }
        if (!TextUtils.isEmpty(newTips)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(newTips);
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    private void playTipSound() {
        tipPlayer.playSecond();
    }

    //判断是否主动取消的标志位
    private boolean cancelledByUser = false;
    //加速度传感器
    private Sensor accelerometer;
    //磁场传感器
    private Sensor magnetometer;
    private SensorManager sensorManager;
    private CameraPreview cameraPreview;

    private ImageView outlineView;
    //显示提示信息
    private TextView tipsView;
    private FaceState state = FaceState.Idle;
    //验证类型
    private final Authenticator.AuthType authType = Authenticator.AuthType.AUTH_TYPE_FACE;
    //来自传感器的当前方向
    private static boolean isVertical = false;
    //人脸稳定保持的开始时间
    private static long holdStartTime = 0L;
    //人脸稳定保持的状态
    private static boolean isHoldingStill = false;
    //人脸稳定保持
    private boolean stableHold;
    //人脸验证算法类
    private Authenticator authenticator;
    //手机号码
    private String phone;
    //超时处理
    private Handler timeoutHandler = new Handler();
    //延迟播放提示音
    private Handler uiHandler = new Handler();
    /**
     * Set by startAuth once the authenticator exists; until then onSensorChanged ignores
     * orientation.
     */
    private boolean authStarted = false;
    //是否已经开始人脸检测
    private boolean faceWorking = false;
    //提示音
    private SoundPlayer tipPlayer;
    //最后一次传感器事件采样的时间
    private static long lastSensorTime = 0;
    /**
     * Latest raw readings of each sensor; both must be non-null before an orientation is computed.
     */
    private float[] accelValues;
    private float[] magnetValues;
    //提示锁定，设置为true，则不再显示检测的提示信息，直到主动解锁
    private boolean tipsLocked = false;
    //标识超时
    private boolean timedOut = false;
    //传感器是否装载
    private boolean sensorsRegistered = false;
    //验证结果回调
    private Authenticator.AuthenticatorListener authListener = new Authenticator.AuthenticatorListener() {

        @Override
        public void onReady() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onImagesCollected(List<byte[]> images) {

        }

        @Override
        public void onAudioCollected(List<byte[]> audio) {

        }

        @Override
        public void onEndOfFace() {

        }

        //当前验证的状态信息的Map
        @Override
        public void onNewFaceStatus(Map<String, Object> authInfo) {
            handleAuthInfo(authInfo);
        }

        // Runs at the end of any check. A timed-out run is ignored because onTimeOut has already
        // handed off, and a user cancel just closes. Otherwise an error object means failure;
        // without one, rawJSONString is parsed as an AttendanceBean whose code "0" means success.
        // Success sets the app's pending flag and show time, then finishes. Every failure shows
        // the error dialog, whose buttons are handled in onClick.
        @Override
        public void onFinish(Map<String, Object> resultInfo) {
            Logger.debug(" onFinish  ");
            // Cancels the pending timeout first so it cannot fire once a result is in.
            timeoutHandler.removeCallbacksAndMessages(null);
            if (timedOut) {
                // 已经超时，什么都不做
                return;
            }
            if (cancelledByUser) {
                //主动取消，直接终止掉
                finish();
            } else {
                //error是验证的错误类型
                com.elvetia.lib.Error error = (com.elvetia.lib.Error) resultInfo.get("error");
                if (error != null) {
                    com.umeng.analytics.MobclickAgent.onEvent(context, "face_attendance_failed", AppUtils.createSignedParams(error.toString(), phone));
                    dismissLoading();
                    //提供人脸考勤的结果的信息
                    showErrorDialog(getString(R.string.tips_attendance_failed), error.errorDescription, FaceVerifyAct.this);
                } else {

                    //考勤的结果回调
                    AttendanceBean bean = new Gson().fromJson((String) resultInfo.get("rawJSONString"), AttendanceBean.class);
                    if ("0".equals(bean.code)) {
                        //考勤成功
                        com.umeng.analytics.MobclickAgent.onEvent(context, "face_attendance_succeed", AppUtils.createSignedParams("人脸考勤成功", phone));
                        AttendanceApp.getInstance().setAttendanceOkPending(true);
                        AttendanceApp.showTime = bean.show_time;
                        finish();
                    } else {
                        //考勤失败，响应结果里面的错误描述
                        com.umeng.analytics.MobclickAgent.onEvent(context, "face_attendance_failed", AppUtils.createSignedParams(bean.msg, phone));
                        showErrorDialog(getString(R.string.tips_attendance_failed), bean.msg, FaceVerifyAct.this);
                    }
                }
            }
            dismissLoading();
        }

        // Any error closes the screen, with no dialog and no analytics event.
        @Override
        public void onError(com.elvetia.lib.Error error) {
            Logger.debug(" onError ");
            dismissLoading();
            finish();
        }
    };



    /**
     * Only binds views and looks up sensors; the check itself starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (statusBarTint != null) {
            statusBarTint.setTintEnabled(false);
        }
        setContentView(R.layout.act_face_verify);
        setUpScreen();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // tipsView is bound by setUpScreen, so this must stay after it. With either sensor
        // missing, onSensorChanged never has both readings, so face work never starts.
        if (accelerometer == null || magnetometer == null) {
            tipsView.setText(getString(R.string.focus_center));
        }
    }

    /**
     * Binds views and reads the stored phone number, which feeds the auth params and every
     * analytics event. tipPlayer gets vibrateDevice as its callback, which takes a stream id.
     */
    private void setUpScreen() {
        TextView tvTitle = findViewById(R.id.layout_top_tv_title);
        TextView tvReturn = findViewById(R.id.layout_top_tv_left);
        tipsView = findViewById(R.id.act_face_verify_tv_tips);
        outlineView = findViewById(R.id.face_outline);
        cameraPreview = findViewById(R.id.camera_view);
        tipPlayer = new SoundPlayer(context, "tip_read.wav", "tip_stop.wav", streamId -> vibrateDevice(streamId));
        phone = configStore.getString("phone");
        tvReturn.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.attendance_face));
        tvReturn.setOnClickListener(this);
    }

    /**
     * Ignores streamId and vibrates for 80 ms.
     */
    private void vibrateDevice(int streamId) {
        vibrator.vibrate(80);
    }

    /**
     * The two dialog ids belong to the error dialog shown with this as listener: OK runs a fresh
     * startAuth and cancel closes. The back arrow marks the close as a user cancel, so onFinish
     * only finishes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_dialog_small_tv_ok:
                dismissErrorDialog();
                startAuth();
                break;
            case R.id.layout_dialog_small_tv_cancel:
                dismissErrorDialog();
                finish();
                break;
            case R.id.layout_top_tv_left:
                cancelledByUser = true;
                finish();
                break;
        }
    }


    /**
     * Resets every per-attempt flag before building a new Authenticator, so a retry from the
     * dialog starts from the same state as onResume. Face work waits for onSensorChanged to see an
     * upright phone. The 10000 ms timer posted last starts now, so time spent tilting the phone
     * counts against it.
     */
    private void startAuth() {
        showLoading();
        stableHold = false;
        authStarted = false;
        isVertical = false;
        faceWorking = false;
        tipsLocked = false;
        timedOut = false;
        isHoldingStill = false;
        outlineView.setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_white));
        cameraPreview.showFaceObjects(false,false);
        authenticator = new Authenticator(context, cameraPreview, buildAuthParams());
        authenticator.setAuthenticatorListener(authListener);
        authStarted = true;
        dismissLoading();
        timeoutHandler.postDelayed(() -> onTimeOut(), 10000);
    }

    /**
     * Params passed to the Authenticator constructor: the face auth type, the stored phone, and a
     * flag fixed at "0".
     */
    private Map<String, Object> buildAuthParams() {
        Map<String, Object> params = new HashMap<>();

        params.put("authType", authType);
        // 手机号码
        params.put("phone", phone);
        params.put("flag", "0");
        return params;
    }

    /**
     * Each resume starts a new attempt, then registers both sensors at UI rate. Because of &=,
     * sensorsRegistered is true only if both registrations succeed. A null sensor fails to
     * register, which brings up the center-focus tip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startAuth();
        sensorsRegistered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorsRegistered &= sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
        if (!sensorsRegistered) {
            tipsView.setText(getString(R.string.focus_center));
        }
    }

    /**
     * Leaving the screen ends this activity unless the pause came from onTimeOut opening
     * TimeOutAct. In that case timedOut keeps it alive, and onResume restarts the check on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered whether or not both registrations succeeded, since one may have.
        sensorManager.unregisterListener(this);
        timeoutHandler.removeCallbacksAndMessages(null);
        if (state == FaceState.Working) {
            // 取消识别
            state = FaceState.Idle;
            authenticator.cancel();
            authenticator = null;
        }
        if (!timedOut) {
            finish();
        }
    }

    /**
     * Fires 10 s after startAuth unless a result or a pause removed it. timedOut is set before
     * cancelling, so a late onFinish returns early and the pause caused by TimeOutAct does not
     * finish this activity.
     */
    private void onTimeOut() {
        com.elvetia.lib.util.Logger.debug(" timeOver() ");
        com.elvetia.lib.Error error = new com.elvetia.lib.Error(400, "操作超时");
        com.umeng.analytics.MobclickAgent.onEvent(context, "face_attendance_failed", AppUtils.createSignedParams(error.toString(), phone));
        showLoading();
        timedOut = true;
        state = FaceState.Idle;
        //超时取消验证
        if (authenticator != null) {
            authenticator.cancel();
            authenticator = null;
        }
        tipsView.setVisibility(View.GONE);
        tipsView.setText("");
        dismissLoading();
        IntentUtils.startActivityWithExtra(context, "authType", authType, TimeOutAct.class, false);
    }

    /**
     * Flags a user cancel and still lets the base class handle the key.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            cancelledByUser = true;
        }
        return super.onKeyDown(keycode, event);
    }

    /**
     * Keeps the newest reading of each sensor and, at most once per 500 ms, turns the pair into an
     * orientation. Pitch is in radians, and an upright phone sits near -π/2 (about -1.57): -1.5
     * counts as vertical, -0.8 does not. The first vertical sample after startAuth moves state to
     * Working and starts face work once.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            accelValues = event.values;
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            magnetValues = event.values;
        if (accelValues == null || magnetValues == null || System.currentTimeMillis() - lastSensorTime <= 500)
            return;
        lastSensorTime = System.currentTimeMillis();
        float[] rotationMatrix = new float[9];
        float[] inclinationMatrix = new float[9];
        // getRotationMatrix returns false when the readings cannot give a matrix, for example in
        // free fall. Those samples are dropped, as are all samples before authStarted.
        if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magnetValues) && authStarted) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation); float pitch = orientation[1]; // 俯仰角[-π/2, π/2]
            if (pitch < -1.1f && pitch > -1.7f) {
                // 竖直正放(-1.4 ± 0.3)
                isVertical = true;
                if (!faceWorking) {
                    if (authenticator != null && state == FaceState.Idle) {
                        //开始考勤
                        state = FaceState.Working;
                        faceWorking = true;
                        authenticator.startFaceWorking();
                    }
                }
            } else {
                // While tips are locked a tilt is ignored, so isVertical stays true and
                // handleAuthInfo keeps its locked tip.
                if (!tipsLocked) {
                    isVertical = false;
                    if (!stableHold) {
                        tipsView.setVisibility(View.VISIBLE);
                        tipsView.setText(getString(R.string.tips_vertical_phone));
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Same layout that onCreate sets.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.act_face_verify;
    }

    /**
     * Drops any pending timeout so onTimeOut cannot run on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeoutHandler.removeCallbacksAndMessages(null);
    }

}
