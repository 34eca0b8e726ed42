/*
 * Shows a timeout screen for a verification or registration flow, choosing its title and
 * illustration from the AuthType in the authType extra. Retry just closes this screen, returning
 * to the step beneath it. The top-left button or the back key finishes the listed flow activities
 * by name through ActivityStack, then this one. Because it extends Activity directly, status bar
 * tint and page analytics are set up here.
 */
package com.elvetia.attendance.act;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.ActivityStack;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.StatusBarHelper;
import com.elvetia.lib.Authenticator;

public class TimeOutAct extends Activity {


    private StatusBarHelper statusBar;


    /**
     * Kept in a field so it can be dropped in onDestroy; both buttons share it.
     */
    private View.OnClickListener clickListener = view -> onViewClick(view);

    /**
     * 点击事件监听
     *
     * @param view 视图
     */
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.layout_top_tv_left: // 退出流程
                closeAllFlows();
                break;
            case R.id.act_timeout_btn_retry://再试一次
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //去除窗口背景
        getWindow().setBackgroundDrawable(null);

        setContentView(R.layout.act_timeout);

        // Tinting is only set up from KitKat on, so statusBar stays null on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBar = new StatusBarHelper(this);
            statusBar.setTintEnabled(true);
            statusBar.setTintColor(R.color.cl_f3f5f8);
        }

        // A missing extra gives null, which leads to the general timeout title and the combined
        // illustration.
        Authenticator.AuthType authType = (Authenticator.AuthType) getIntent().getSerializableExtra("authType");

        ImageView image = findViewById(R.id.act_timeout_iv_help);
        Button retry = findViewById(R.id.act_timeout_btn_retry);
        TextView left = findViewById(R.id.layout_top_tv_left);
        TextView title = findViewById(R.id.layout_top_tv_title);

        //  认证方式为声纹时标题文本改变
        title.setText(authType == Authenticator.AuthType.AUTH_TYPE_SPEAKER ? getString(R.string.tips_timeout_operate) : getString(R.string.tips_timeout));
        left.setVisibility(View.VISIBLE);
        left.setOnClickListener(clickListener);
        retry.setOnClickListener(clickListener);

        // Face and speaker each have their own image; every other type, including null, uses the
        // combined one.
        if (authType == Authenticator.AuthType.AUTH_TYPE_FACE) {
            image.setImageDrawable(AppUtils.getDrawable(R.drawable.timeout_face));
        } else if (authType == Authenticator.AuthType.AUTH_TYPE_SPEAKER) {
            image.setImageDrawable(AppUtils.getDrawable(R.drawable.timeout_voice));
        } else {
            image.setImageDrawable(AppUtils.getDrawable(R.drawable.timeout_compound));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page analytics start on resume and end on pause, using the class's simple name as the
        // page name.
        com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
        com.umeng.analytics.MobclickAgent.onPause(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusBar != null) {
            statusBar = null;
        }
        if (clickListener != null) {
            clickListener = null;
        }
    }

    //注册回退键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning true consumes every key press, not only back, so no key reaches default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//按回退键，则关闭全部流程
            closeAllFlows();
        }

        //不再触发系统事件
        return true;
    }

    private void closeAllFlows() {
        // Finishes each flow activity by simple class name before closing itself, so the user
        // leaves the whole verification flow at once.
        ActivityStack.getInstance().finishActivity("ComplexRegAct");
        ActivityStack.getInstance().finishActivity("ComplexVerifyAct");
        ActivityStack.getInstance().finishActivity("FaceVerifyAct");
        ActivityStack.getInstance().finishActivity("VoiceRegAct");
        ActivityStack.getInstance().finishActivity("VoiceVerifyAct");
        finish();
    }
}
