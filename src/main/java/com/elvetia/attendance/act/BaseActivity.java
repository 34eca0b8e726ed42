/*
 * Base for the attendance screens. On creation it pushes the activity onto the ActivityStack
 * instance, tints the status bar, sets the subclass's layout and binds views with ButterKnife,
 * then calls initViews and then initData. It holds one loading dialog and one error dialog, both
 * built on the activity ActivityStack reports as on top. onDestroy dismisses both dialogs,
 * unsubscribes the shared subscription, leaves the stack and unbinds the views. onResume and
 * onPause report page timing to the analytics agent.
 */
package com.elvetia.attendance.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.umeng.analytics.MobclickAgent;
import com.elvetia.attendance.R;
import com.elvetia.attendance.util.ActivityStack;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.attendance.util.ScreenUtils;
import com.elvetia.attendance.util.StatusBarHelper;
import com.elvetia.attendance.view.LoadingDialog;
import com.elvetia.lib.util.Logger;

import rx.Subscription;

/**
 * base activity
 */
abstract class BaseActivity extends Activity {
    private AlertDialog errorDialog;
    private LoadingDialog loadingDialog;
    private Unbinder unbinder;
    protected Context context;
    protected Vibrator vibrator;
    /**
     * Taken from the singleton when the activity is constructed, so subclasses can read stored
     * values such as the phone number as soon as onCreate starts.
     */
    protected PreferenceHelper configStore = PreferenceHelper.getInstance();
    protected StatusBarHelper statusBarTint;
    /**
     * Subclasses may store one Rx subscription here; onDestroy unsubscribes it if it is still
     * active and then clears the field.
     */
    protected Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ActivityStack.getInstance().pushActivity(this);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Tinting is set up only on API 19 and up; below that statusBarTint stays null, so
        // subclasses must check it before use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarTint = new StatusBarHelper(this);
            // enable status bar tint
            statusBarTint.setTintEnabled(true);
            statusBarTint.setTintColor(R.color.cl_f3f5f8);
        }
        int id = getLayoutId();
        // A zero or negative id ends onCreate early: no content view is set, no views are bound,
        // and neither initViews nor initData runs.
        if (id <= 0) {
            Logger.error("layout id is error");
            return;
        }
        setContentView(id);
        unbinder = ButterKnife.bind(this);
        initViews();
        initData();
    }


    /**
     * @return 返回layout的id
     */
    protected abstract int getLayoutId();

    /**
     * 初始化view
     */
    protected void initViews() {
    }

    /**
     * 创建loading对话框
     */
    private void createLoadingDialog() {
        // The dialog is attached to whichever activity ActivityStack reports as on top, which need
        // not be this one.
        loadingDialog = new LoadingDialog(ActivityStack.getInstance().getTopActivity(),
                R.style.custom_dialog_normal);

    }

    /**
     * 显示loading
     */
    public void showLoading() {
        Logger.debug(" showProgressDialog() ");
        // Any current dialog is dismissed and a new one is built, so each call shows a fresh
        // dialog; a newly built dialog is not yet showing, so the else branch is the one that
        // shows it.
        dismissLoading();
        createLoadingDialog();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            dismissLoading();
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    /**
     * 隐藏loading
     */
    public void dismissLoading() {
        // The reference is cleared only when the dialog was showing; a dialog that was never shown
        // stays referenced until the next showLoading replaces it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 初始化data
     */
    protected void initData() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");
        dismissLoading();
        dismissErrorDialog();
        // An active subscription is cancelled here so its callbacks cannot reach this destroyed
        // screen.
        if (subscription != null) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
            subscription = null;
        }
        ActivityStack.getInstance().removeActivity(this);
        unbinder.unbind();
    }

    public void showErrorDialog(String title, String msg,View.OnClickListener clickListener) {
        dismissErrorDialog();
        errorDialog = new AlertDialog.Builder(ActivityStack.getInstance().getTopActivity()).create();
        // show() runs before setContentView, so the custom small-dialog layout replaces the
        // content the alert installs when shown; the window width is then taken from ScreenUtils.
        errorDialog.show();
        //使用自定义View的Dialog,达到控制大小,形状
        View view = LayoutInflater.from(context)
                .inflate(R.layout.layout_dialog_small, null);
        errorDialog.setContentView(view);
        // Not cancelable, so the back key does not close it; only the buttons' listener can.
        errorDialog.setCancelable(false);
        final android.view.WindowManager.LayoutParams params = errorDialog.getWindow()
                .getAttributes();
        params.width = ScreenUtils.getDialogWidth();
        errorDialog.getWindow().setAttributes(params);

        TextView tv_title = view.findViewById(R.id.layout_dialog_small_tv_title);
        TextView tv_msg = view.findViewById(R.id.layout_dialog_small_tv_msg);
        TextView tv_sure = view.findViewById(R.id.layout_dialog_small_tv_ok);
        TextView tv_cancel = view.findViewById(R.id.layout_dialog_small_tv_cancel);
        // Both buttons share one listener, which must tell them apart by view id, as the voice
        // screens do with the ok and cancel ids.
        tv_sure.setOnClickListener(clickListener);
        tv_cancel.setOnClickListener(clickListener);

        tv_title.setText(title);
        tv_msg.setText(msg);
    }

    public void dismissErrorDialog() {
        // The field is not cleared, so a later call on a dialog that is already dismissed does
        // nothing.
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and page end use the same simple class name, so the analytics agent can pair
        // them for each screen.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
}
