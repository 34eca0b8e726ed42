/*
 * Voice-print enrollment screen. On creation it builds a SpeakerModeler from the stored phone and
 * flag, fetches a list of digit strings on a worker thread, and hands them to the main thread
 * through the Handler. The user reads each string aloud while holding the record button; releasing
 * it calls finishStep. The result comes back through onFinishOfModeling into handleSignupResult,
 * which advances stepIndex until every string is enrolled. Three failures in a row, whether by
 * error or by a non-zero response code, open the timeout screen; fewer show an error dialog whose
 * ok button shows the current string again.
 */
package com.elvetia.attendance.act;

import android.annotation.SuppressLint;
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
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FaceState;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.attendance.view.AnimateTextView;
import com.elvetia.attendance.view.CircleProgressBar;
import com.elvetia.lib.Authenticator;
import com.elvetia.lib.Error;
import com.elvetia.lib.SpeakerModeler;
import com.elvetia.lib.network.model.BaseResponseBean;
import com.elvetia.lib.network.model.RandomDigitsBean;
import com.elvetia.lib.util.JsonUtils;
import com.elvetia.lib.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 声纹注册界面
 */
public class VoiceRegAct extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private CircleProgressBar progressBar;
    private Button recordButton;
    private TextView progressText;
    /**
     * Static, so the value is shared by every instance of this screen; onCreate resets it to 0
     * before any step is shown.
     */
    private static int stepIndex = 0;
    private SpeakerModeler modeler;
    private String phone;
    private String flag;
    /**
     * 朗读数字显示
     */
    private AnimateTextView digitText;
    /**
     * 正在录音状态
     */
    private FaceState recordState = FaceState.Idle;
    /**
     * 注册失败次数
     */
    private int failCount = 0;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // what 1 means the digits are ready, and what 2 carries a failure text as obj; the
            // Handler is built on the main thread, so both cases update views there.
            switch (message.what) {
                case 1:
                    // The progress maximum is reset from the fetched list, replacing the
                    // placeholder of 2 set in onCreate.
                    progressBar.setMaxProgress(digits.length);
                    progressBar.setProgress(stepIndex);
                    digitText.setAnimateText(FormatUtils.formatGroupedDigits(digits[stepIndex]));
                    dismissLoading();
                    break;

                case 2:
                    digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
                    dismissLoading();
                    ToastUtil.showToast((String) message.obj);
                    // A failed fetch ends the screen after the toast, since there is nothing to
                    // read.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Filled once by fetchDigits on the worker thread and null until the fetch succeeds; onClick
     * checks this to choose between showing a string again and fetching again.
     */
    private String[] digits;

    /**
     * 处理注册结果
     *
     * @param jsonMap 建模回调结果
     */
    private void handleSignupResult(Map<String, Object> jsonMap) {
        Error error = (Error) jsonMap.get("error");
        if (error != null) {
            // Errors and non-zero codes share failCount, and a success resets it, so only three
            // failures in a row lead to the timeout screen.
            failCount++;
            if (failCount == 3) {
                // The replaced error only changes what the analytics event records for the third
                // failure.
                error = new Error(400, "操作超时");

                goToTimeout();
            } else {
                dismissLoading();
                showErrorDialog(getString(R.string.operate_error),
                        error.errorDescription,this);
            }
            MobclickAgent.onEvent(context, "voice_signup_failed", AppUtils.createSignedParams(error.toString(), phone));
            return;
        }
        String json = (String) jsonMap.get("rawJSONString");
        BaseResponseBean bean = new Gson().fromJson(json, BaseResponseBean.class);
        if ("0".equals(bean.code)) {
            failCount = 0;
            stepIndex++;
            MobclickAgent.onEvent(context, "voice_signup_succeed", AppUtils.createSignedParams("声纹注册成功", phone));
            // Example with two strings: the first success moves stepIndex to 1 and shows digits[1]
            // as step 2 of 2; the second success makes it 2, equal to the length, and enrollment
            // ends.
            if (stepIndex == digits.length) {
                showRegisterSuccess();
            } else {
                showNextStep();
            }
        } else {
            failCount++;
            if (failCount == 3) {
                goToTimeout();
            } else {
                dismissLoading();
                showErrorDialog(getString(R.string.operate_error), bean.msg,this);
            }
        }
    }

    /**
     * 显示下一步
     */
    private void showNextStep() {
        progressBar.setProgress(stepIndex);
        digitText.setAnimateText(FormatUtils.formatGroupedDigits(digits[stepIndex]));
        // Rewrites the step text with the real count; the text set in onCreate assumed 2 steps.
        progressText.setText(FormatUtils.format("第%s步/共 %s 步", (stepIndex + 1) + "", digits.length + ""));
        dismissLoading();
    }

    /**
     * 注册成功
     */
    private void showRegisterSuccess() {
        ToastUtil.showToast(getString(R.string.register_ok_voice));
        dismissLoading();
        finish();
    }

    /**
     * 跳转到验证超时界面
     */
    private void goToTimeout() {
        // Reset before leaving, so the count starts over if the user comes back; this activity is
        // not finished here.
        failCount = 0;
        dismissLoading();
        IntentUtils.startActivityWithExtra(context, "authType", Authenticator.AuthType.AUTH_TYPE_SPEAKER,
                TimeOutAct.class, false);
    }

    /**
     * 注册流程回调
     */
    private SpeakerModeler.SpeakerListener modelerListener = new SpeakerModeler.SpeakerListener() {
        @Override
        public void onReadyForVoiceModeling() {
        }

        // Of the listener's callbacks only this one does any work, passing the result map to
        // handleSignupResult.
        @Override
        public void onFinishOfModeling(Map<String, Object> jsonMap) {
            Logger.debug("onFinish");
            handleSignupResult(jsonMap);
        }

        @Override
        public void onError(Error error) {
        }

        @Override
        public void onBufferReceived(byte[] bytes) {
        }

        @Override
        public void onEndOfVoice() {
        }

        @Override
        public void onCollectedAudio(List<byte[]> list) {

        }
    };

    /**
     * 声纹注册按钮触摸事件
     *
     * @param v 触摸的view
     * @param event 触摸事件
     * @return 是否进行拦截
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
                releaseRecord();
                break;
            case MotionEvent.ACTION_CANCEL:
                // The animation is stopped, then the step ends as on a release.
                digitText.stop();
                releaseRecord();
                break;
            default:
                break;
        }
        // Returning false leaves the button's own touch handling in place.
        return false;
    }

    /**
     * 抬起开始声音注册
     */
    private void releaseRecord() {
        Logger.debug("onTouchUp");
        // Loading is shown on every release; it is dismissed by the result handling that follows
        // finishStep.
        showLoading();
        recordButton.setText(getString(R.string.press_read_num));
        // finishStep is called only when a press actually started a step, so a release without a
        // matching nextStep does not end one.
        if (recordState == FaceState.Working) {
            digitText.stopWithStatus(1);
            recordState = FaceState.Idle;
            if (modeler != null) {
                modeler.finishStep();
            }
        }
    }

    /**
     * 按下按钮开始录音
     */
    private void startRecord() {
        Logger.debug("onTouchDown");
        recordButton.setText(getString(R.string.key_up));
        // recordState moves from Idle to Working only here, once the modeler exists, and back to
        // Idle on release, so nextStep and finishStep alternate and a second press cannot start a
        // new step.
        if (recordState == FaceState.Idle && modeler != null) {
            digitText.startAnimation();
            recordState = FaceState.Working;
            modeler.nextStep();
        }
    }

    /**
     * 初始化视图
     *
     * @param savedInstanceState 提供保存状态
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already set this layout from getLayoutId; the views are then looked
        // up by id below.
        setContentView(R.layout.act_voice_reg);
        phone = configStore.getString("phone");
        flag = configStore.getString("flag");
        progressBar = findViewById(R.id.act_voice_reg_cp);
        recordButton = findViewById(R.id.act_voice_reg_btn_record);
        progressText = findViewById(R.id.act_voice_reg_tv_progress);
        TextView topTitle = findViewById(R.id.layout_top_tv_title);
        TextView topLeft = findViewById(R.id.layout_top_tv_left);
        digitText = findViewById(R.id.act_voice_reg_tv_num);
        // Reset here because the field is static and may still hold an earlier screen's value.
        stepIndex = 0;
        topLeft.setVisibility(View.VISIBLE);
        topLeft.setOnClickListener(this);
        topTitle.setText(getString(R.string.register_voice));
        // A placeholder of two steps, kept until the fetched list sets the real maximum.
        progressBar.setMaxProgress(2);
        progressBar.setProgress(stepIndex);
        progressText.setText(FormatUtils.format("第%s步/共 2 步", (stepIndex + 1) + ""));
        digitText.setIsShowBG(false);
        digitText.setIsShow(true);
        digitText.setAnimateTextColors(new int[]{Color.parseColor("#d0111a"), Color.BLACK});
        digitText.setTextColor(Color.BLACK);
        digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
        recordButton.setOnTouchListener(this);
        startRegister();
    }

    /**
     * 开始注册
     */
    private void startRegister() {
        Logger.debug(" initRegister() ");
        showLoading();
        digitText.setTextColor(Color.BLACK);
        digitText.setAnimateText(FormatUtils.formatGroupedDigits(null));
        // A new modeler is built on each start, and the listener is attached before the fetch so
        // its results reach this screen.
        modeler = new SpeakerModeler(this, buildParams());
        modeler.setModelerListener(modelerListener);
        // prepare() runs on a worker thread, and its results come back only through the Handler.
        new Thread(this::fetchDigits).start();
    }

    private void fetchDigits() {
        // The result is expected to be a Map holding rawJSONString or an Error; any other value
        // sends no message.
        Object result = modeler.prepare();
        if (result instanceof Map) {
            Map<String, Object> map = JsonUtils.cast(result);
            RandomDigitsBean bean = new Gson().fromJson((String) map.get("rawJSONString"), RandomDigitsBean.class);
            if ("0".equals(bean.code)) {
                int size = bean.digits.size();
                // Copied into an array so stepIndex can index it directly; for a list of size 2
                // the array holds entries 0 and 1.
                digits = new String[size];
                for (int i = 0; i < size; i++) {
                    digits[i] = bean.digits.get(i);
                }
                // The JSON string sent as obj is not read by case 1, which works from digits.
                Message.obtain(handler, 1, map.get("rawJSONString")).sendToTarget();
            } else {
                // 处理消息时按字符串读取
                Message.obtain(handler, 2, bean.msg).sendToTarget();
            }
        } else if (result instanceof Error) {
            Message.obtain(handler, 2, ((Error) result).errorDescription).sendToTarget();
        }
    }

    /**
     * 构建注册参数
     */
    private Map<String, Object> buildParams() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        map.put("flag", flag);
        // The index sent is stepIndex plus 4; on the first start stepIndex is 0, so 4 is sent.
        map.put("index", stepIndex + 4);
        return map;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_voice_reg;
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
                // With digits loaded, retry keeps the current step and only shows its string
                // again; without them the whole start is repeated.
                if (digits != null) {
                    digitText.setAnimateText(FormatUtils.formatGroupedDigits(digits[stepIndex]));
                } else {
                    startRegister();
                }
                break;
            default:
                break;
        }
    }
}
