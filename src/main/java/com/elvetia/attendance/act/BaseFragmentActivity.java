/*
 * Base activity that records itself on the shared ActivityStack, tints the status bar, inflates
 * and binds the layout a subclass names, then calls initViews and initData in that order. It owns
 * up to three dialogs: a loading dialog and two fixed-width alert dialogs. Each show method first
 * dismisses the previous dialog of its kind. onDestroy dismisses all three, cancels the subclass's
 * Rx subscription and removes the activity from the stack, while onResume and onPause report the
 * activity to the analytics agent.
 */
package com.elvetia.attendance.act;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.ActivityStack;
import com.elvetia.attendance.util.ScreenUtils;
import com.elvetia.attendance.util.StatusBarHelper;
import com.elvetia.attendance.view.LoadingDialog;
import com.elvetia.lib.util.Logger;

import rx.Subscription;

abstract class BaseFragmentActivity extends FragmentActivity {

    private Unbinder unbinder;

    /**
     * Set by subclasses; onDestroy unsubscribes it if it is still active and then clears it.
     */
    protected Subscription subscription;
    protected Context context;
    /**
     * Built on the top activity of ActivityStack rather than on this one, and set to null only
     * when it is dismissed while showing.
     */
    private LoadingDialog progressDialog;
    protected StatusBarHelper tintManager;

    protected Vibrator vibrator; //震动
    private AlertDialog smallDialog, okDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Pushing here and removing in onDestroy keeps ActivityStack's top activity in step with
        // the open screens, which the dialog methods build on.
        ActivityStack.getInstance().pushActivity(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            tintManager = new StatusBarHelper(this);
            tintManager.setTintEnabled(true);
            tintManager.setTintColor(R.color.cl_f3f5f8);
        }

        // A layout id of zero or less skips setContentView, the binding and both init hooks.
        int id = getLayoutId();
        if (id > 0) {
            setContentView(id);
            // Binding must follow setContentView so that ButterKnife can find the inflated views.
            unbinder = ButterKnife.bind(this);
        }else {
           Logger.error("layout id is error");
           return;
        }
        initViews();
        initData();

    }

    /**
     * Subclasses return a layout resource id, which must be positive for the layout to load.
     */
    protected abstract int getLayoutId();

    private void createProgressDialog() {

        progressDialog = new LoadingDialog(ActivityStack.getInstance().getTopActivity(), R.style.custom_dialog_normal);

    }

    public void showProgressDialog() {
        Logger.debug(" showProgressDialog() ");

        // Each call builds a fresh dialog on the current top activity and replaces the one held
        // here, after the one it held is dismissed.
        dismissProgressDialog();
        createProgressDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            dismissProgressDialog();
            progressDialog.show();
        } else if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * The reference is cleared only when the dialog was showing, so a dialog that was created but
     * never shown stays held.
     */
    public void dismissProgressDialog() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hook that runs once the layout is bound; initData runs right after it.
     */
    protected void initViews() {

    }

    protected void initData() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("onDestroy");
        dismissProgressDialog();
        dismissSmallDialog();
        dismissOkDialog();
        // Stops any Rx work the subclass left running so it cannot deliver results to the
        // destroyed activity.
        if (subscription != null) {
            if (!subscription.isUnsubscribed()) subscription.unsubscribe();
            subscription = null;
        }
        ActivityStack.getInstance().removeActivity(this);
        unbinder.unbind();
    }

    public void showSmallDialog(String title, String msg, View.OnClickListener okListener) {
        dismissSmallDialog();
        // The dialog is built on the top activity of ActivityStack, while its layout is inflated
        // from this activity.
        smallDialog = new AlertDialog.Builder(ActivityStack.getInstance().getTopActivity()).create();
        // show() comes before setContentView because AlertDialog sets up its own content on first
        // show, which the inflated layout then replaces; the width is applied to the window after
        // that.
        smallDialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_small, null);
        smallDialog.setContentView(view);
        // The dialog is not cancelable, so back or an outside touch leaves it open and the
        // listener has to close it.
        smallDialog.setCancelable(false);
        WindowManager.LayoutParams params = smallDialog.getWindow().getAttributes();
        params.width = ScreenUtils.getDialogWidth();
        smallDialog.getWindow().setAttributes(params);

        TextView tv_title = view.findViewById(R.id.layout_dialog_small_tv_title);
        TextView tv_msg = view.findViewById(R.id.layout_dialog_small_tv_msg);
        TextView tv_ok = view.findViewById(R.id.layout_dialog_small_tv_ok);
        TextView tv_cancel = view.findViewById(R.id.layout_dialog_small_tv_cancel);

        tv_ok.setOnClickListener(okListener);
        // Both buttons share one listener, which can tell them apart by view id.
        tv_cancel.setOnClickListener(okListener);
        tv_title.setText(title);
        tv_msg.setText(msg);
    }

    /**
     * Unlike showSmallDialog, this uses the caller's context both to build the dialog and to
     * inflate its layout.
     */
    public void showOkDialog(Context context, String title, String msg, View.OnClickListener okListener) {
        dismissOkDialog();
        okDialog = new AlertDialog.Builder(context).create();
        okDialog.show();
        View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_attendance_ok, null);
        okDialog.setContentView(view);
        okDialog.setCancelable(false);
        WindowManager.LayoutParams params = okDialog.getWindow().getAttributes();
        params.width = ScreenUtils.getDialogWidth();
        okDialog.getWindow().setAttributes(params);

        TextView tv_title = view.findViewById(R.id.layout_dialog_attendance_ok__tv_title);
        TextView tv_msg = view.findViewById(R.id.layout_dialog_attendance_ok_tv_msg);
        TextView tv_ok = view.findViewById(R.id.layout_dialog_attendance_ok_tv_ok);
        tv_ok.setOnClickListener(okListener);
        tv_title.setText(title);
        tv_msg.setText(msg);
    }

    /**
     * Both dismiss methods keep the reference, so the next show call replaces it.
     */
    public void dismissOkDialog() {
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
    }

    public void dismissSmallDialog() {
        if (smallDialog != null && smallDialog.isShowing()) {
            smallDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause below so the analytics agent sees each activity's resumed span.
        com.umeng.analytics.MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }
}
