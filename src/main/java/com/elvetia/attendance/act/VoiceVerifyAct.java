/*
 * Voice-print attendance screen. setupViews wires the views and calls startAuth, which builds an
 * Authenticator for the stored phone and fetches a digit string on a worker thread. The Handler
 * then shows the first string on the main thread, or a failure dialog. Holding the record button
 * starts speaker capture and the waveform, releasing it calls finishWorking, and the outcome
 * arrives in authListener.onFinish. A zero code sets AttendanceApp's pending flag and show time
 * and closes the screen; errors and other codes count as failures, the third of which opens the
 * timeout screen, while earlier ones show an error dialog whose ok button starts the whole check
 * again.
 */
package com.elvetia.attendance.act;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.elvetia.attendance.R;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.view.AnimateTextView;
import com.elvetia.attendance.view.WaveView;
import com.elvetia.lib.Authenticator;
import com.elvetia.lib.Error;
import com.elvetia.lib.network.model.AttendanceBean;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 声纹考勤界面
 */
public class VoiceVerifyAct extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private Button recordButton;
    private TextView tipsText;
    /**
     * Holds the dialog built by showFailureDialog so its button callbacks can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Written by fetchDigits on the worker thread, already formatted, and read by the Handler
     * after the message is sent.
     */
    private String currentDigit;
    private final Authenticator.AuthType authType = Authenticator.AuthType.AUTH_TYPE_SPEAKER;
    private Authenticator authenticator;
    /**
     * Shared by onFinish and handleVerifyError, and reset to 0 only on the third failure.
     */
    private int failCount;
    private String phone;
    private WaveView waveView;
    private AnimateTextView digitText;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // what 1 shows currentDigit; what 2 carries the failure text as obj and offers retry
            // or cancel through showFailureDialog.
            switch (message.what) {
                case 1:
                    digitText.setAnimateText(currentDigit);
                    digitText.setIsShow(true);
                    dismissLoading();
                    break;
                case 2:
                    digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
                    digitText.setIsShow(true);
                    dismissLoading();
                    showFailureDialog((String) message.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same layout was already set by super.onCreate through getLayoutId; views are looked
        // up by id in setupViews.
        setContentView(R.layout.act_voice_verify);
        setupViews();
    }

    /**
     * 初始化视图并开始验证
     */
    private void setupViews() {
        recordButton = findViewById(R.id.act_voice_verify_btn_record);
        waveView = findViewById(R.id.act_voice_verify_wav_view);
        tipsText = findViewById(R.id.act_voice_verify_tv_tips);
        digitText = findViewById(R.id.act_voice_verify_tv_num);
        TextView topLeft = findViewById(R.id.layout_top_tv_left);
        topLeft.setVisibility(View.VISIBLE);
        TextView title = findViewById(R.id.layout_top_tv_title);
        title.setText(getString(R.string.attendance_voice));
        // Read before startAuth runs, because buildAuthParams puts it into the Authenticator's
        // parameters.
        phone = configStore.getString("phone");
        digitText.setTextColor(Color.BLACK);
        digitText.setAnimateTextColors(new int[]{Color.parseColor("#d0111a"), Color.BLACK});
        digitText.setIsShowBG(false);
        digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
        digitText.setIsShow(true);
        recordButton.setOnTouchListener(this);
        topLeft.setOnClickListener(this);
        startAuth();
    }

    /**
     * 按下录音，离开验证
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecording();
                break;
            default:
                break;
        }
        // Returning false lets the button still handle the touch itself. A cancelled touch ends
        // the recording as a release does.
        return false;
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        tipsText.setText("");
        recordButton.setText(getString(R.string.key_up));
        digitText.startAnimation();
        waveView.setVisibility(View.VISIBLE);
        waveView.start();
        // Every press starts speaker work; unlike the enrollment screen, there is no state flag
        // guarding it.
        if (authenticator != null) {
            authenticator.startSpeakerWorking();
        }
    }

    /**
     * 结束录音
     */
    private void stopRecording() {
        // Loading stays up until onFinish dismisses it in each of its branches.
        showLoading();
        waveView.setVisibility(View.GONE);
        digitText.stopWithStatus(1);
        recordButton.setText(getString(R.string.press_read));
        if (authenticator != null) {
            authenticator.finishWorking();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_top_tv_left:
                finish();
                break;
            case R.id.layout_dialog_small_tv_cancel:
                dismissErrorDialog();
                finish();
                break;
            case R.id.layout_dialog_small_tv_ok:
                dismissErrorDialog();
                // Retry builds a new Authenticator and fetches a new string rather than reusing
                // the old one.
                startAuth();
                break;
            default:
                break;
        }
    }

    /**
     * 开始验证
     */
    private void startAuth() {
        showLoading();
        digitText.setTextColor(Color.BLACK);
        digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
        digitText.setIsShow(true);
        // Each call replaces the previous Authenticator; the listener is set before the fetch so
        // the result reaches this screen.
        authenticator = new Authenticator(this, buildAuthParams());
        authenticator.setAuthenticatorListener(authListener);
        new Thread(this::fetchDigits).start();
    }

    private void fetchDigits() {
        Object result = authenticator.prepare();
        if (result instanceof Map) {
            Map<String, Object> jsonMap = JsonUtils.cast(result);
            RandomDigitsBean bean = new Gson().fromJson((String) jsonMap.get("rawJSONString"), RandomDigitsBean.class);
            if ("0".equals(bean.code)) {
                // Only the first string of the list is used, and it is formatted here so the
                // Handler can show it as is.
                currentDigit = bean.digits.get(0);
                currentDigit = FormatUtils.formatGroupedDigits(currentDigit);
                Message.obtain(handler, 1).sendToTarget();
            } else {
                Message.obtain(handler, 2, bean.msg).sendToTarget();
            }
        } else if (result instanceof Error) {
            Message.obtain(handler, 2, ((Error) result).errorDescription).sendToTarget();
        }
    }

    /**
     * 构建验证参数
     */
    private Map<String, Object> buildAuthParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("authType", authType);
        // The flag is fixed at 0 here, while the enrollment screen reads it from stored
        // preferences.
        params.put("flag", "0");
        params.put("phone", phone);
        return params;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_voice_verify;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages from fetchDigits are dropped so they are not handled after the screen
        // is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 验证回调
     */
    private Authenticator.AuthenticatorListener authListener =
            new Authenticator.AuthenticatorListener() {
                @Override
                public void onFinish(Map<String, Object> jsonMap) {
                    Logger.debug(" onFinish ");
                    Error error = (Error) jsonMap.get("error");
                    // Errors go through handleVerifyError, which has its own branches but shares
                    // failCount with the code check below.
                    if (error != null) {
                        handleVerifyError(error);
                        return;
                    }
                    String json = (String) jsonMap.get("rawJSONString");
                    AttendanceBean attendanceBean = new Gson().fromJson(json, AttendanceBean.class);
                    if ("0".equals(attendanceBean.code)) {
                        MobclickAgent.onEvent(context, "voice_attendance_succeed", AppUtils.createSignedParams("声纹考勤成功", phone));
                        // The attendance-OK flag and show_time are stored before finish() so they are
                        // in place once this screen closes.
                        AttendanceApp.getInstance().setAttendanceOkPending(true);
                        AttendanceApp.showTime = attendanceBean.show_time;
                        dismissLoading();
                        finish();
                        return;
                    }
                    // A non-zero code counts as a failure: the first two show an error dialog, and
                    // the third resets the count and opens the timeout screen. For example, three
                    // failing results in a row give dialog, dialog, timeout.
                    failCount++;
                    String content;
                    if (failCount == 3) {
                        // On the timeout branch the analytics text is the timeout error; otherwise
                        // it is the server message.
                        content = new Error(400, "操作超时").toString();
                        failCount = 0;
                        dismissLoading();
                        IntentUtils.startActivityWithExtra(context, "authType", Authenticator.AuthType.AUTH_TYPE_SPEAKER,
                                TimeOutAct.class, false);
                    } else {
                        content = attendanceBean.msg;
                        dismissLoading();
                        showErrorDialog(getString(R.string.tips_attendance_failed), attendanceBean.msg,
                                VoiceVerifyAct.this);
                    }
                    MobclickAgent.onEvent(context, "voice_attendance_failed", AppUtils.createSignedParams(content, phone));
                }

                @Override
                public void onError(Error error) {
                    Logger.debug(" onError ");
                }

                // Only onFinish and onBufferReceived do work here (onError only logs); the buffer
                // feeds the waveform while recording.
                @Override
                public void onBufferReceived(byte[] buffer) {
                    waveView.setWaveData(buffer);
                }

                @Override
                public void onImagesCollected(List<byte[]> codedImages) {
                }

                @Override
                public void onReady() {
                }

                @Override
                public void onNewFaceStatus(Map<String, Object> map) {

                }

                @Override
                public void onEndOfFace() {

                }

                @Override
                public void onAudioCollected(List<byte[]> list) {

                }
            };

    /**
     * 处理验证错误
     *
     * @param error 回调返回的错误
     */
    private void handleVerifyError(Error error) {
        failCount++;
        // The count is checked first, so a third failure leads to the timeout screen even when the
        // error is a cancel.
        if (failCount == 3) {
            error = new Error(400, "操作超时");
            failCount = 0;
            dismissLoading();
            IntentUtils.startActivityWithExtra(context, "authType", Authenticator.AuthType.AUTH_TYPE_SPEAKER,
                    TimeOutAct.class, false);
        } else if (error.errorCode == Error.FOS_ERROR_CANCELED) {
            dismissLoading();
            finish();
        } else {
            dismissLoading();
            showErrorDialog(getString(R.string.operate_error),
                    error.errorDescription,this);
        }
        // Every branch reports the failure, with the timeout error recorded on the third.
        MobclickAgent.onEvent(context, "voice_attendance_failed", AppUtils.createSignedParams(error.toString(), phone));
    }

    /**
     * 显示验证失败Dialog
     */
    private void showFailureDialog(String err) {
        // Built on this activity's context rather than on the ActivityStack's top activity, and it
        // ignores touches outside it.
        dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(getString(R.string.tips));
        dialog.setIcon(R.drawable.icon);
        dialog.setMessage(err);
        dialog.setCanceledOnTouchOutside(false);
        // The positive button carries the cancel label and closes the screen; the negative button
        // carries the ok label and retries.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), this::onDialogCancel);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.ok), this::onDialogRetry);
        dialog.show();
    }

    private void onDialogRetry(DialogInterface dialogInterface, int which) {
        // The dialog is dismissed before startAuth shows the loading dialog for the new attempt.
        dialog.dismiss();
        startAuth();
    }

    private void onDialogCancel(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
        finish();
    }
}
