/*
 * Runs a combined face and voiceprint check for either a login or an attendance record, chosen by
 * whether the intent carries a non-empty "code". Each start or retry builds a fresh Authenticator
 * and fetches a random number on a worker thread, and the result comes back through handler, which
 * arms a 10 s timeout. Orientation readings mark the phone as upright and start face detection.
 * Face status callbacks decide when the face has held still, and then a prompt plays, the digits
 * are shown and 4 s of voice are recorded. The reply leads either to the success path or to an
 * error dialog whose buttons retry or leave.
 */
package com.elvetia.attendance.act;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.elvetia.attendance.R;
import com.elvetia.attendance.util.ActivityStack;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.BitmapUtil;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FaceState;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.SoundPlayer;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.attendance.util.WeakHandler;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.view.OtpView;
import com.elvetia.attendance.view.WaveView;
import com.elvetia.lib.Authenticator;
import com.elvetia.lib.network.model.AttendanceBean;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.ui.view.CameraPreview;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 复合验证界面：人脸采集 + 声纹。流程：获取随机数，手机竖直且人脸稳定后朗读数字，同时采集语音，4S后结束，提交后台校验
 */
public class ComplexVerifyAct extends BaseActivity implements SensorEventListener, View.OnClickListener {

    /**
     * Becomes Working only in onPitchChanged when face detection starts, and goes back to Idle on
     * stop, cancel or timeout. Face status and wave buffers are ignored unless it is Working.
     */
    private FaceState workState = FaceState.Idle;// 采集状态

    /**
     * Rebuilt by restartAuthenticator on every resume or retry, and set to null right after
     * cancel, so the later null checks in stopCollect, startCollect and onPitchChanged skip it.
     */
    private Authenticator authenticator;
    private CameraPreview cameraPreview;
    private ImageView faceOutline;
    private TextView tipsView;
    private WaveView waveView;
    private OtpView otpView;

    private SensorManager sensorManager;
    private Sensor accelSensor;
    private Sensor magnetSensor;
    private float[] accelValues;
    private float[] magnetValues;

    /**
     * These flags and the three timestamps below are static, so every instance of this screen
     * shares them. restartAuthenticator resets the flags but not the timestamps.
     */
    private static boolean phoneVertical; // 手机摆放是否正确
    private static boolean isReadingDigits; // 是否读数字
    private static boolean isFaceStable; // 人脸是否站稳
    private static boolean isPromptPlayed; // 是否已播放提示音
    private boolean digitsReady = false; // 随机数是否获取完成
    private boolean faceWorkStarted = false; // 已请求人脸检测
    private boolean collecting = false; // 正在采集中
    /**
     * Refreshed in onFaceStatus while a face is seen during collection. The gap since this time
     * decides whether the face was lost.
     */
    private long lastFaceSeenTime; // 最后一次看到人脸的时间
    private boolean timedOut = false; // 是否超时
    private boolean authFailedByFace = false; // 人脸校验未通过

    private static long stableStartTime;
    private static long lastSensorTime;
    private static long collectStartTime;

    private String userCode; // 不为空为复合登录
    private String flagParam;
    private String userName;
    private String savedFlag; // 本地保存的值
    private String phoneNumber;

    private String randomDigits; // 获取的随机数
    private SoundPlayer soundPlayer;

    /**
     * fetchRandomDigits sends messages 1 and 2 here. The runnables posted on this handler
     * (timeout, stop, feedback, digits) are all dropped together by
     * removeCallbacksAndMessages(null) in startReading, onPause, onError and onFinish.
     */
    @SuppressLint("HandlerLeak")
    private final WeakHandler handler = new WeakHandler<Activity>(this) {
        @Override
        public void handleWeakMessage(Activity act, Message msg) {
            switch (msg.what) {
                case 1:
                    // 获取随机数完成
                    digitsReady = true;
                    dismissLoading();
                    // 10s超时定时器
                    handler.postDelayed(() -> ComplexVerifyAct.this.onTimeout(), 10 * 1000L);
                    break;
                case 2:
                    // 获取随机数出错
                    showErrorDialog(getString(R.string.tips_init_failed), (String) msg.obj, ComplexVerifyAct.this);
                    break;
            }
        }
    };

    private Authenticator.AuthenticatorListener authListener = new Authenticator.AuthenticatorListener() {

        @Override
        public void onReady() {
            dismissLoading();
        }

        // 人脸状态返回
        @Override
        public void onNewFaceStatus(Map<String, Object> args) {
            // Face status that arrives after the state has left Working, such as after cancel or
            // stopCollect, is dropped.
            if (workState == FaceState.Working) {
                onFaceStatus(args);
            }
        }

        // 采集到的人脸照片
        @Override
        public void onImagesCollected(List<byte[]> images) {
            Logger.debug(" onCollectedImages ");
        }

        // 波形数据
        @Override
        public void onBufferReceived(byte[] buffer) {
            if (workState == FaceState.Working)
                waveView.setWaveData(buffer);
        }

        @Override
        public void onAudioCollected(List<byte[]> voices) {
            Logger.debug(" onCollectedAudio ");
        }

        // 出错回调
        @Override
        public void onError(com.elvetia.lib.Error error) {
            handler.removeCallbacksAndMessages(null);
            dismissLoading();
            finish();
        }

        // 结果回调
        @Override
        public void onFinish(Map<String, Object> stringObjectMap) {
            // Clears any pending stop, feedback or timeout runnable so that none fires after the
            // result is in.
            handler.removeCallbacksAndMessages(null);

            // The map holds either an "error" entry or a "rawJSONString" reply. A non-null error
            // wins and the JSON is then not read.
            com.elvetia.lib.Error error = (com.elvetia.lib.Error) stringObjectMap.get("error"); // 错误信息
            if (error != null) {
                handleError(error);
            } else {
                String jsonString = (String) stringObjectMap.get("rawJSONString");
                handleResultJson(jsonString);
            }
            dismissLoading();
        }

        @Override
        public void onEndOfFace() {
        }
    };

    // 处理结果
    private void handleResultJson(String jsonString) {
        // Any code other than "0" is a failure: its msg is shown in a dialog and logged as a login
        // or attendance event, depending on userCode. Only "0" reaches handleSuccess with
        // show_time.
        AttendanceBean attendanceBean = new Gson().fromJson(jsonString, AttendanceBean.class);
        if (!"0".equals(attendanceBean.code)) {// 复合登录失败
            dismissLoading();
            if (!TextUtils.isEmpty(userCode)) {
                MobclickAgent.onEvent(context, "compound_login_failed", AppUtils.createSignedParams(attendanceBean.msg, phoneNumber));
                showErrorDialog(getString(R.string.tips_login_failed), attendanceBean.msg, ComplexVerifyAct.this);
            } else {// 复合考勤失败
                MobclickAgent.onEvent(context, "attendance_com_fai", AppUtils.createSignedParams(attendanceBean.msg, phoneNumber));
                showErrorDialog(getString(R.string.tips_attendance_failed), attendanceBean.msg, ComplexVerifyAct.this);
            }
            return;
        }
        handleSuccess(attendanceBean.show_time);
    }

    // 处理错误
    private void handleError(com.elvetia.lib.Error error) {
        // A canceled result is split by authFailedByFace, which only onFaceStatus sets when the
        // face vanished during collection. That case shows the face-collect error with a retry
        // dialog, and any other cancel just closes the screen.
        if (error.errorCode == com.elvetia.lib.Error.FOS_ERROR_CANCELED) {
            // 人脸校验未通过时，提示失败
            if (authFailedByFace) {
                otpView.reset();
                if (!TextUtils.isEmpty(userCode)) {
                    showErrorDialog(getString(R.string.tips_login_failed), new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_FACE_COLLECT).errorDescription, ComplexVerifyAct.this);
                } else {
                    showErrorDialog(getString(R.string.tips_attendance_failed), new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_FACE_COLLECT).errorDescription, ComplexVerifyAct.this);
                }
            } else { // 直接退出
                dismissLoading();
                finish();
            }
        } else { // 其他错误处理
            // Other errors send error.toString() to analytics but show only errorDescription to
            // the user.
            dismissLoading();
            if (!TextUtils.isEmpty(userCode)) { // 复合登录
                MobclickAgent.onEvent(context, "compound_login_failed", AppUtils.createSignedParams(error.toString(), phoneNumber));
                showErrorDialog(getString(R.string.tips_login_failed), error.errorDescription, ComplexVerifyAct.this);
            } else { // 复合考勤
                MobclickAgent.onEvent(context, "attendance_com_fai", AppUtils.createSignedParams(error.toString(), phoneNumber));
                showErrorDialog(getString(R.string.tips_attendance_failed), error.errorDescription, ComplexVerifyAct.this);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_complex_verify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (statusBarTint != null) {
            statusBarTint.setTintEnabled(false);
        }
        setContentView(R.layout.act_complex_verify);
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The single & evaluates both registerListener calls, so both sensors get registered even
        // when the first fails. The tip reports a missing sensor if either registration failed.
        if (sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_UI)
                & sensorManager.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_UI)) { // 检测传感器是否加载成功
            tipsView.setText(getString(R.string.focus_center));
        } else {
            tipsView.setText(getString(R.string.tips_no_sensor));
        }
        // Every resume starts a new attempt, with reset flags and a fresh random number.
        restartAuthenticator();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(ComplexVerifyAct.this);
        handler.removeCallbacksAndMessages(null);
        // 取消未结束的采集
        if (authenticator != null && workState == FaceState.Working) {
            workState = FaceState.Idle;
            authenticator.cancel();
            authenticator = null;
        }
        if (!timedOut) // 未超时，退出采集界面
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPlayer.release();
        if (authListener != null) {
            authListener = null;
        }
        if (authenticator != null) {
            authenticator = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    // 初始化界面
    private void initUI() {
        Logger.debug(" initUI() ");
        Intent intent = ComplexVerifyAct.this.getIntent();
        userName = intent.getStringExtra("name");
        userCode = intent.getStringExtra("code");
        flagParam = intent.getStringExtra("flag");

        // savedFlag comes from local config and is sent as "flag" only for login. flagParam from
        // the intent only selects "0" or "1" for attendance.
        savedFlag = configStore.getString("flag");
        phoneNumber = configStore.getString("phone");

        faceOutline = findViewById(R.id.face_outline); // 人脸轮廓
        cameraPreview = findViewById(R.id.camera_view); //SDK相机
        tipsView = findViewById(R.id.act_face_verify_tv_tips); // 提示tips
        waveView = findViewById(R.id.act_complex_verify_wav_view);
        otpView = findViewById(R.id.act_complex_verify_tv_otp_view); // 文字动画
        TextView backView = findViewById(R.id.act_complex_verify_tv_back);
        backView.setOnClickListener(ComplexVerifyAct.this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); // 传感器
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The callback onReadyVibrate is the one place that starts voice recording and the
        // animations.
        soundPlayer = new SoundPlayer(context,
                "tip_read.wav",
                "tip_stop.wav", this::onReadyVibrate);
    }

    /**
     * Receives a stream id it does not use. It vibrates for 80 ms, then starts voice collection
     * and the wave and digit-fill animations.
     */
    private void onReadyVibrate(int streamId) {
        vibrator.vibrate(80);
        startCollect();
        startWaveAndOtp();
    }

    private void restartAuthenticator() {
        Logger.debug(" initAuthenticator() ");
        // Loading stays shown until onReady, or message 1 or 2, dismisses it.
        showLoading();
        // Every per-attempt flag is reset before the new Authenticator exists, so state left over
        // from a failed or timed-out attempt cannot skip the phone, face or prompt checks.
        isReadingDigits = false;
        digitsReady = false;
        phoneVertical = false;
        faceWorkStarted = false;
        isFaceStable = false;
        collecting = false;
        isPromptPlayed = false;
        timedOut = false;
        authFailedByFace = false;

        waveView.setWaveData(null);
        faceOutline
                .setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_white));
        cameraPreview.showFaceObjects(false, false);

        authenticator = new Authenticator(ComplexVerifyAct.this, cameraPreview, buildAuthParams());
        authenticator.setAuthenticatorListener(authListener);
        // prepare runs off the main thread, and its outcome returns through handler instead of
        // touching views here.
        new Thread(this::fetchRandomDigits).start();
    }

    private void fetchRandomDigits() {
        // prepare yields either a Map with "rawJSONString" or an Error. Any other type sends no
        // message, so the loading view stays up.
        Object result = authenticator.prepare();
        if (result instanceof Map) {
            Map map = JsonUtils.cast(result);
            RandomDigitsBean randomDigitsBean = new Gson().fromJson((String) map.get("rawJSONString"), RandomDigitsBean.class);
            if ("0".equals(randomDigitsBean.code)) {
                List<String> digits = randomDigitsBean.digits;
                // Only the first entry of digits is used, and showDigits later animates it. The
                // message is sent after this assignment, so digitsReady is set only once
                // randomDigits holds a value.
                randomDigits = digits.get(0);
                Message.obtain(handler, 1, map.get("rawJSONString")).sendToTarget();
            } else {
                Message.obtain(handler, 2, randomDigitsBean.msg).sendToTarget();
            }
        } else if (result instanceof com.elvetia.lib.Error) {
            Message.obtain(handler, 2, ((com.elvetia.lib.Error) result).errorDescription).sendToTarget();
        }
    }

    // 构建认证参数
    private Map<String, Object> buildAuthParams() {
        Map<String, Object> param = new HashMap<>();
        // For attendance, an intent with any non-empty "flag" sends "0" and a missing or empty one
        // sends "1". Login sends the code and the locally saved flag. Coordinates go as strings
        // built from LocationHelper's current values.
        param.put("authType", Authenticator.AuthType.AUTH_TYPE_SPEAKER_AND_FACE);
        param.put("phone", phoneNumber);
        if (!TextUtils.isEmpty(userCode)) { // 复合登录
            param.put("code", userCode);
            param.put("flag", savedFlag);
        } else { // 复合考勤
            if (!TextUtils.isEmpty(flagParam))
                param.put("flag", "0");
            else
                param.put("flag", "1");
            param.put("latitude", "" + LocationHelper.getInstance().getLatitude());
            param.put("longitude", "" + LocationHelper.getInstance().getLongitude());
        }
        return param;
    }

    // 录音结束
    private void stopCollect() {
        Logger.debug(" stopCollect() ");
        // Only a capture that is still Working is finished. If the face was lost and the capture
        // canceled, just the UI is wound down.
        if (workState == FaceState.Working) {
            workState = FaceState.Idle;
            if (authenticator != null)
                authenticator.finishWorking();
        }
        otpView.finish(OtpView.FillMode.FILL_AFTER);
        waveView.setVisibility(View.GONE);
        // The stop sound, vibration and loading view come 500 ms later, and are dropped if the
        // handler is cleared first, for example by onFinish.
        handler.postDelayed(() -> ComplexVerifyAct.this.playFinishFeedback(), 500);
    }

    // 录音结束提示音
    private void playFinishFeedback() {
        soundPlayer.playSecond();
        vibrator.vibrate(80);
        // Loading stays up until onFinish or onError dismisses it.
        showLoading();
    }

    // 开始声纹
    private void startCollect() {
        Logger.debug(" startCollect() ");
        // Without an authenticator, as after a face-loss cancel, nothing starts and no stop is
        // scheduled.
        if (authenticator != null) {
            // Speaker capture starts only while face detection is Working, with the image cache
            // cleared just before. collecting and the stop timer are set whenever an authenticator
            // exists.
            if (workState == FaceState.Working) {
                authenticator.clearImageCache();
                authenticator.startSpeakerWorking();
            }
            collecting = true;
            collectStartTime = System.currentTimeMillis();
            // Starting lastFaceSeenTime at the start time gives an 800 ms grace period from the
            // first moment of collection.
            lastFaceSeenTime = collectStartTime;
            // Voice collection lasts 4000 ms. stopCollect then waits another 500 ms before the
            // stop sound and the loading view, so about 4.5 s pass from start to feedback.
            handler.postDelayed(() -> ComplexVerifyAct.this.stopCollect(), 4000);
        }
    }

    @Override
    public void onClick(View v) {
        // The error dialog's cancel button leaves the screen. Its ok button clears the digit view
        // and starts a fresh attempt through restartAuthenticator.
        switch (v.getId()) {
            case R.id.act_complex_verify_tv_back:
                finish();
                break;
            case R.id.layout_dialog_small_tv_cancel:
                dismissErrorDialog();
                finish();
                break;
            case R.id.layout_dialog_small_tv_ok:
                otpView.reset();
                dismissErrorDialog();
                restartAuthenticator();
                break;
        }
    }

    // 复合考勤及登录成功
    private void handleSuccess(String showTime) {
        // Login starts location, stores the user name, closes LoginAct from the activity stack and
        // opens HomeAct. Attendance only sets the pending flag and show time, then closes this
        // screen.
        if (!TextUtils.isEmpty(userCode)) { // 复合登录
            MobclickAgent.onEvent(context, "compound_login_succeed", AppUtils.createSignedParams("复合登录成功", phoneNumber));
            LocationHelper.getInstance().startLocation();
            ToastUtil.showToast(FormatUtils.format(getString(R.string.tips_login_success), userName));
            configStore.putString("name", userName);
            ActivityStack.getInstance().finishActivity("LoginAct");
            IntentUtils.startActivityFinish(context, HomeAct.class, true);
        } else { // 复合考勤
            MobclickAgent.onEvent(context, "attendance_com_suc", AppUtils.createSignedParams("复合考勤成功", phoneNumber));
            AttendanceApp.getInstance().setAttendanceOkPending(true);
            // show_time from the reply is kept in AttendanceApp.showTime after a successful
            // attendance.
            AttendanceApp.showTime = showTime;
            finish();
        }
    }

    // 人脸状态回调处理
    private void onFaceStatus(Map<String, Object> args) {
        int faceCount = (int) args.get("faceCount"); // 人脸数量
        int faceStatus = (int) args.get("faceStatus"); // 人脸状态

        // The gap is measured before lastFaceSeenTime is refreshed. Suppose the face was last seen
        // at 2000 ms. A frame with a non-zero faceStatus at 2900 gives 900 > 800 and fails the
        // attempt, while the same frame at 2700 gives 700 and is tolerated. Any frame with
        // faceStatus 0 resets the clock.
        long faceGoneTime = System.currentTimeMillis() - lastFaceSeenTime; // 距上次看到人脸的时长
        // 采集时持续看到人脸
        if (collecting && faceStatus == 0) {
            lastFaceSeenTime = System.currentTimeMillis();
        }
        // 人脸在特定时间消失，复合考勤失败
        if (collecting && faceStatus != 0 && faceGoneTime > 800) {
            String failedMsg = new com.elvetia.lib.Error(com.elvetia.lib.Error.FOS_ERROR_FACE_COLLECT).toString();
            if (!TextUtils.isEmpty(userCode)) { // 复合登录
                MobclickAgent.onEvent(context, "compound_login_failed", AppUtils.createSignedParams(failedMsg, phoneNumber));
            } else { // 复合考勤
                MobclickAgent.onEvent(context, "attendance_com_fai", AppUtils.createSignedParams(failedMsg, phoneNumber));
            }
            // The cancel happens only while Working. Going Idle stops further status frames from
            // reaching here, and authFailedByFace makes handleError show the face-collect error.
            if (workState == FaceState.Working) {
                workState = FaceState.Idle;
                authFailedByFace = true;
                if (authenticator != null) {
                    authenticator.cancel();
                    authenticator = null;
                }
            }
        }

        // 采集时间大于500ms
        if (collecting && faceCount > 0) {
            // The outline switches to the lit image once a face is present and collection has run
            // for more than 500 ms.
            if (System.currentTimeMillis() - collectStartTime > 500) {
                faceOutline
                        .setImageBitmap(BitmapUtil.decodeResource(R.drawable.face_light));
            }
        }
        // While digits are being read, the tips are frozen and stability is no longer tracked.
        if (isReadingDigits) {
            return; // 正在阅读，显示数字动画
        }

        updateFaceTips(args);
    }

    // 更新人脸摆放时的人脸状态提示
    private void updateFaceTips(Map<String, Object> args) {
        String newTips;
        // The checks run in order: upright phone, face detected, not too large, not too small, in
        // range, single face. The first check that fails sets the tip and clears isFaceStable.
        if (!phoneVertical) { // 手机摆放是否正确
            newTips = getString(R.string.tips_vertical_phone);
            isFaceStable = false;
        } else {
            if ((boolean) args.get("is_detected_face")) { // 是否检测到人脸
                // Here an "area_large" or "area_small" value of 0 means the face is too large or
                // too small.
                if ((int) args.get("area_large") == 0) { // 人脸是否过大
                    newTips = "" + getString(R.string.tips_area_large);
                    isFaceStable = false;
                } else if ((int) args.get("area_small") == 0) { // 人脸是否过小
                    newTips = "" + getString(R.string.tips_area_small);
                    isFaceStable = false;
                } else if (!(boolean) args.get("is_range")) { // 人脸位置偏移
                    newTips = getString(R.string.tips_rang);
                    isFaceStable = false;
                } else if ((boolean) args.get("is_multi_face")) { // 人脸个数
                    newTips = getString(R.string.tips_multi_face);
                    isFaceStable = false;
                } else { // 人脸获取成功
                    newTips = getString(R.string.tips_keep);
                    // Stability needs two passing frames. The first stamps stableStartTime, and a
                    // later one more than 1000 ms after it starts reading. With passes at 5000 and
                    // 5600 it keeps waiting, and a pass at 6100 starts reading. Any failing frame
                    // in between resets it.
                    if (!isFaceStable) {// 人脸是否稳定下来
                        isFaceStable = true;
                        stableStartTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - stableStartTime > 1000) {
                        startReading(); // 开始读数字
                    }
                }
            } else {
                newTips = getString(R.string.tips_rang);
                isFaceStable = false;
            }
        }
        showTip(newTips);
    }

    // 阅读数字
    private void startReading() {
        // Clearing the handler also removes the 10 s timeout, so no timeout fires once reading has
        // started.
        handler.removeCallbacksAndMessages(null);
        isReadingDigits = true;
        isFaceStable = false;
        showTip(getString(R.string.tips_read));
        // isPromptPlayed keeps the prompt and digits from being scheduled twice in one attempt.
        // The digits appear 1400 ms after the prompt starts.
        if (!isPromptPlayed) {
            isPromptPlayed = true;
            soundPlayer.playFirst();
            handler.postDelayed(ComplexVerifyAct.this::showDigits, 1400);
        }
    }

    // 显示数字
    private void showDigits() {
        otpView.setAnimateTxt(randomDigits);
        otpView.showText(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Logger.debug("onSensorChanged");
        // Each sensor event replaces only its own array, and the matrix is computed only once both
        // arrays have arrived.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // 加速度感应器的值
            accelValues = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // 地磁感应器的值
            magnetValues = event.values;
        }
        // 更新传感器数据（约500ms更新一次）
        if (accelValues != null && magnetValues != null) {
            // lastSensorTime limits the work to one calculation per 500 ms across both sensors.
            if (System.currentTimeMillis() - lastSensorTime > 500) {
                lastSensorTime = System.currentTimeMillis();
                float[] rotationMatrix = new float[9];
                float[] inclinationMatrix = new float[9];
                // getRotationMatrix returns false when it cannot derive a matrix, and that reading
                // is skipped. Pitch is checked only after the random number has arrived, so face
                // detection cannot start before digitsReady.
                if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues,
                        magnetValues)) {
                    // 处理后的方向数据
                    if (digitsReady) {
                        float[] orientation = new float[3];
                        SensorManager.getOrientation(rotationMatrix, orientation);
                        // orientation[1] is the pitch in radians.
                        onPitchChanged(orientation[1]);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // 根据pitch判断手机是否竖直，并启动人脸检测
    private void onPitchChanged(float pitch) {
        // Upright means a pitch strictly between -1.7 and -1.1 rad, around minus 90 degrees. For
        // example, -1.5 counts as vertical and starts face detection once. -0.9 clears
        // phoneVertical and shows the vertical tip unless collecting.
        if (pitch < -1.1f && pitch > -1.7f) {
            phoneVertical = true;
            if (!faceWorkStarted) {
                if (authenticator != null && workState == FaceState.Idle) {
                    workState = FaceState.Working;
                    faceWorkStarted = true;
                    authenticator.startFaceWorking();
                }
            }
        } else if (!isReadingDigits) {
            phoneVertical = false;
            if (!collecting)
                showTip(getString(R.string.tips_vertical_phone));
        }
    }

    private void startWaveAndOtp() {
        waveView.setVisibility(View.VISIBLE);
        waveView.start();
        otpView.startFill();
    }

    // 超时处理
    private void onTimeout() {
        // The timeout is reported to analytics each time this runs. The timeout screen opens only
        // when the face was not lost during collection and either the face is stable now or the
        // prompt has not played yet.
        String failedMsg = new com.elvetia.lib.Error(400, "操作超时").toString();
        if (!TextUtils.isEmpty(userCode)) { // 复合登录
            MobclickAgent.onEvent(context, "compound_login_failed", AppUtils.createSignedParams(failedMsg, phoneNumber));
        } else { // 复合考勤
            MobclickAgent.onEvent(context, "attendance_com_fai", AppUtils.createSignedParams(failedMsg, phoneNumber));
        }
        if (!authFailedByFace) {
            if (isFaceStable) {
                isPromptPlayed = true;
                gotoTimeOut();
            } else if (!isPromptPlayed) {
                gotoTimeOut();
            }
        }
    }

    // 显示提示
    private void showTip(String tip) {
        if (!TextUtils.isEmpty(tip)) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setText(tip);
        } else {
            tipsView.setVisibility(View.GONE);
        }
    }

    // 进入超时界面
    private void gotoTimeOut() {
        workState = FaceState.Idle;
        if (authenticator != null) {
            authenticator.cancel();
            authenticator = null;
        }
        // timedOut is set before the timeout screen starts, so the onPause that follows does not
        // finish this activity there. The empty tip hides tipsView.
        timedOut = true;
        showTip("");
        IntentUtils.startActivityFinish(context, TimeOutAct.class, false);
    }
}
