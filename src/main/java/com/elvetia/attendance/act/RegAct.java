/*
 * Registers a new account in two steps: the user requests a verification code, then confirms it
 * before the account is checked against the server. getVerifyCode generates a six-digit code
 * locally, sends it with the account through Elvetia.getVerifyCode, and starts a 60-second
 * countdown on the button. The OkHttp callback runs off the UI thread and reports back only
 * through handler messages 3 and 4. On Next, the typed code must match the generated one, and the
 * account must be the one the code was requested for. phoneCheckCallback then sends an
 * unregistered account to UserInfoAct via message 2, or reports an existing one via message 0.
 */
package com.elvetia.attendance.act;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.StreamUtils;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.PhoneCheckBean;
import com.elvetia.lib.util.Logger;

import java.io.IOException;
import java.security.SecureRandom;

public class RegAct extends BaseActivity implements View.OnClickListener {


    private EditText accountInput, verifyCodeInput;
    private TextView getCodeButton;
    private String account;//手机号或者工号
    /**
     * Account at the moment Get code was last pressed; Next refuses to continue if the field has
     * changed since then.
     */
    private String lastAccount = "";
    /**
     * Last locally generated code. It starts empty and an empty entry is rejected, so Next fails
     * until a code has been requested.
     */
    private String verifyCode = "";
    /**
     * Pending code request, kept so onDestroy can cancel it.
     */
    private Call verifyRequest;
    /**
     * Phone-check result that message 2 reads when opening UserInfoAct; it is set before that
     * message is sent.
     */
    private PhoneCheckBean checkResult;
    /**
     * Seconds left before Get code can be pressed again; reset to 60 whenever the button is
     * restored.
     */
    private int countdown = 60;
    private ImageView clearButton;//删除手机或工作号显示框


    /**
     * Restores the Get code button to its idle look and makes it clickable; the countdown runnable
     * calls this when it reaches zero.
     */
    private void resetGetCodeButton() {
        countdown = 60;
        getCodeButton.setBackgroundResource(R.drawable.shape_dark_red_rand_bg1);
        getCodeButton.setText(getString(R.string.tips_verify_code));
        getCodeButton.setClickable(true);
    }

    /**
     * Created as a field on the main thread, so messages posted from network threads are handled
     * on the UI thread, where views may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //验证不通过
                case 0:
                    ToastUtil.showToast(R.string.tips_user_exits);
                    break;
                //网络异常
                case 1:
                    ToastUtil.showToast(R.string.tips_network_failed);
                    break;
                case 2:
                    // Clearing all callbacks also stops the countdown before the screen switches
                    // to UserInfoAct.
                    handler.removeCallbacksAndMessages(null);
                    resetGetCodeButton();
                    IntentUtils.startActivityWithExtras(context, new String[]{"name", "phone", "company", "depart", "flag"},
                            new String[]{checkResult.name, account, checkResult.company, checkResult.depart, checkResult.is_tourist ? "0" : "1"}, UserInfoAct.class, false);
                    break;
                case 3:
                    ToastUtil.showToast("验证码发送成功");
                    break;
                case 4:
                    // A failed send stops the countdown and re-enables Get code at once, so the
                    // user can retry without waiting out the 60 seconds.
                    handler.removeCallbacksAndMessages(null);
                    countdown = 60;
                    getCodeButton.setBackgroundResource(R.drawable.shape_dark_red_rand_bg1);
                    getCodeButton.setClickable(true);
                    getCodeButton.setText(getString(R.string.tips_verify_code));
                    ToastUtil.showToast(R.string.tips_verify_code_failed);
                    break;
                default:
                    break;
            }
            // Runs for every what value, including unknown ones, so each message also ends any
            // loading view.
            dismissLoading();
        }
    };


    /**
     * Each run shows the remaining seconds, decrements, and reposts itself one second later.
     * Starting at 60, the button shows 60 down to 1, and the run after that resets it.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                getCodeButton.setText(FormatUtils.format(getString(R.string.tips_verify_retry_time), countdown));
                --countdown;
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                resetGetCodeButton();
            }
        }
    };


    private ResponseObserver<PhoneCheckBean> phoneCheckCallback = new ResponseObserver<>(new ResponseCallback<PhoneCheckBean>() {
        @Override
        public void onFailure(Throwable e) {
            Logger.debug(e.getMessage());
            // Restores the button text for another try; the countdown keeps running, since only
            // messages 2 and 4 remove it.
            getCodeButton.setClickable(true);
            getCodeButton.setText(getString(R.string.tips_verify_code));
            Message.obtain(handler, 1, "网络不给力,请重新尝试").sendToTarget();
        }

        @Override
        public void onSuccess(PhoneCheckBean phoneCheckBean) {
            checkResult = phoneCheckBean;
            if (phoneCheckBean.is_regist) {
                //已注册
                Message.obtain(handler, 0).sendToTarget();
            } else {
                // These values are written only for an unregistered account, using the same
                // inverse flag encoding as login: tourist "0", employee "1".
                configStore.putString("flag", checkResult.is_tourist ? "0" : "1");//是否是员工
                configStore.putString("depart", checkResult.depart);
                configStore.putString("company", checkResult.company);
                Message.obtain(handler, 2).sendToTarget();
            }
        }
    });

    /**
     * OkHttp calls this on a background thread, so it only posts handler messages and never
     * touches views.
     */
    private Callback verifyCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Message.obtain(handler, 4).sendToTarget();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Logger.debug("onResponse");
            if (response.body() != null) {
                String body = response.body().string();
                // Only the first line of the body is examined.
                if (body.contains("\n")) {
                    body = body.split("\n")[0];
                }
                // The status is the second comma-separated field when a comma exists, else the
                // whole line. For example, "x,0" and "0" both give "0" and mean success, while
                // "x,17" gives "17", a failure.
                String code = body.split(",")[body.contains(",") ? 1 : 0];
                Logger.debug(code);

                if ("0".equals("" + code)) {
                    Message.obtain(handler, 3).sendToTarget();
                } else {
                    Message.obtain(handler, 4, "" + code).sendToTarget();
                }
                // The body is closed only after its string has been read.
                StreamUtils.closeQuietly(response.body());
            } else {
                // A missing body is treated like a failed send.
                Message.obtain(handler, 4, "").sendToTarget();
            }

        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike the login screen, tint is enabled here, with the light grey color.
        if (statusBarTint != null) {
            statusBarTint.setTintEnabled(true);
            statusBarTint.setTintColor(R.color.cl_f3f5f8);
        }
        setContentView(R.layout.act_reg);

        TextView title = findViewById(R.id.layout_top_tv_title);
        TextView back = findViewById(R.id.layout_top_tv_left);
        clearButton = findViewById(R.id.act_reg_iv_del);
        getCodeButton = findViewById(R.id.act_reg_btn_get_verify);
        Button next = findViewById(R.id.act_reg_btn_next);
        accountInput = findViewById(R.id.act_reg_et_account);
        verifyCodeInput = findViewById(R.id.act_reg_et_verify_code);

        title.setText(getString(R.string.title_reg));
        back.setVisibility(View.VISIBLE);

        next.setOnClickListener(this);
        back.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        // Shows the clear icon only while the account field has text; onTextChanged records the
        // length that afterTextChanged then checks.
        accountInput.addTextChangedListener(new TextWatcher() {
            private int length = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                this.length = s.length();
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (this.length > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });
    }


    @Override
    public final void onClick(View v) {
        // Both inputs are read and the account is validated on every click, including back and
        // clear, so account always holds the field's latest text.
        account = accountInput.getText().toString();
        String vCode = verifyCodeInput.getText().toString();
        boolean validAccount = DebugFlags.isValidAccount(account);
        switch (v.getId()) {
            case R.id.layout_top_tv_left: //退出注册界面
                finish();
                break;
            case R.id.act_reg_iv_del: //点击删除键，清空电话号码输入框
                accountInput.setText("");
                break;
            case R.id.act_reg_btn_get_verify://获取验证码
                // Recorded even when the account is invalid, which later makes Next reject a
                // changed account.
                lastAccount = account;
                if (validAccount) {
                    if (DebugFlags.isNetworkAvailable()) {
                        getVerifyCode();
                    } else {
                        ToastUtil.showToast(R.string.tips_no_network);
                    }
                } else {
                    ToastUtil.showToast(R.string.tips_account_error);
                }
                break;
            case R.id.act_reg_btn_next://下一步
                if (validAccount) {
                    // Checks run in order: the code first, then that the account matches the one
                    // the code was requested for, then the network.
                    if (TextUtils.isEmpty(vCode) || !verifyCode.equals(vCode)) {
                        ToastUtil.showToast(R.string.tips_verify_code_error);
                        return;
                    }
                    if (!lastAccount.equals(account)) {
                        ToastUtil.showToast(R.string.tips_account_match_error);
                        return;
                    }
                    if (DebugFlags.isNetworkAvailable()) {
                        showLoading();
                        subscription = Elvetia.phoneCheck(account, phoneCheckCallback);
                    } else {
                        ToastUtil.showToast(R.string.tips_no_network);
                    }
                } else {
                    ToastUtil.showToast(R.string.tips_account_error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        Logger.debug(" getVerifyCode() ");
        // The button is made unclickable before the request so repeated taps cannot start a second
        // countdown.
        getCodeButton.setClickable(false);
        getCodeButton.setBackgroundResource(R.drawable.shape_dark_gray_rand_bg);
        // The first tick runs after 100 ms, so the countdown appears almost at once.
        handler.postDelayed(countdownRunnable, 100);
        // 六位随机验证码
        verifyCode = (new SecureRandom().nextInt(900000) + 100000) + "";
        showLoading();
        // The generated code is sent with the account, and the same value stays in verifyCode for
        // the comparison on Next.
        verifyRequest = Elvetia.getVerifyCode(account, verifyCode, verifyCallback);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_reg;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the code request if it is still unfinished.
        if (verifyRequest != null && !verifyRequest.isCanceled()) {
            verifyRequest.cancel();
        }
        if (phoneCheckCallback != null) {
            phoneCheckCallback = null;
        }
        if (countdownRunnable != null) {
            countdownRunnable = null;
        }
        // Removes pending countdown ticks and any queued messages.
        handler.removeCallbacksAndMessages(null);
    }
}
