/*
 * Drives the login screen. At launch it does one of three things: it jumps straight to HomeAct
 * when a name is already stored, it asks for the permissions in AppPaths.permissions, or it checks
 * for an app update. The login button validates the typed phone and calls Elvetia.phoneCheck. For
 * a registered account, the avatar, phone, flag, company and department are saved to configStore
 * before ComplexVerifyAct opens. The register link opens RegAct. Permission grants arrive later in
 * permissionCallback, so checkStep records which action to resume (0 login, 1 register, 2 update
 * check) and is set before each request.
 */
package com.elvetia.attendance.act;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FileUtil;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.AppInfoBean;
import com.elvetia.lib.network.model.PhoneCheckBean;
import com.elvetia.lib.util.Logger;
import com.pgyersdk.update.PgyUpdateManager;

import java.io.File;
import java.util.List;

public class LoginAct extends BaseActivity implements View.OnClickListener {


    private EditText phoneInput;
    /**
     * Phone number captured at the last login click; permissionCallback reuses it when login
     * resumes after a grant.
     */
    private String phone;
    //0-登录 ，1-注册,2-版本更新
    private int checkStep = 0;


    /**
     * Handles the login phone check; on a network failure it hides the loading view and shows a
     * generic network toast.
     */
    private ResponseObserver<PhoneCheckBean> phoneCheckCallback = new ResponseObserver<>(new ResponseCallback<PhoneCheckBean>() {
        @Override
        public void onFailure(Throwable e) {
            Logger.debug("onError:" + e.getMessage());
            dismissLoading();
            ToastUtil.showToast(R.string.tips_network_failed);
        }

        @Override
        public void onSuccess(PhoneCheckBean phoneCheckBean) {
            Logger.debug("onResponse:");
            // Only registered accounts go on; otherwise the server-supplied msg is shown and the
            // user stays on this screen.
            if (phoneCheckBean.is_regist) {
                //有头像则保存到本地，否则删除本地头像
                String avatarBase64 = phoneCheckBean.avatar;
                if (!TextUtils.isEmpty(avatarBase64)) {
                    // The avatar arrives Base64-encoded and is decoded with the DEFAULT flags into
                    // raw image bytes. Each successful check of a registered account therefore
                    // either replaces the local avatar file or deletes it.
                    FileUtil.writeBytes(AppPaths.headImagePath, Base64.decode(avatarBase64, Base64.DEFAULT));
                } else {
                    FileUtil.deleteFile(new File(AppPaths.headImagePath));
                }
                configStore.putString("phone", phone);
                // Stored as the inverse of is_tourist: a tourist is saved as "0" and an employee
                // as "1", the same encoding RegAct writes.
                configStore.putString("flag", phoneCheckBean.is_tourist ? "0" : "1");//是否是员工
                configStore.putString("company", phoneCheckBean.company);
                configStore.putString("depart", phoneCheckBean.depart);

                // The code extra is always "0" from this path, and loading is dismissed only after
                // the screen switch has been requested.
                IntentUtils.startActivityWithExtras(context,
                        new String[]{"name", "code"}, new String[]{phoneCheckBean.name, "0"}, ComplexVerifyAct.class, false);

            } else {
                ToastUtil.showToast(phoneCheckBean.msg);
            }
            dismissLoading();
        }
    });


    /**
     * Resumes the action chosen by checkStep once the requested permissions are granted. Every
     * request here uses code 100, so requestCode is not inspected.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            Logger.debug("权限申请成功回调");
            if (checkStep == 0) {
                showLoading();
                subscription = Elvetia.phoneCheck(phone, phoneCheckCallback);
            } else if (checkStep == 1) {
                IntentUtils.startActivityFinish(context, RegAct.class, false);
            } else if (checkStep == 2) {
                //申请权限成功后，检查更新
                if (DebugFlags.isNetworkAvailable()) {
                    // After a grant, the update check is skipped without a network, the same as on
                    // the startup path.
                    subscription = Elvetia.checkUpdate(context, updateCallback);
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            Logger.debug("权限申请失败回调");
            // Only permissions denied with "don't ask again" lead to the settings dialog; an
            // ordinary denial leaves the screen as it is so the user can tap again.
            if (AndPermission.hasAlwaysDeniedPermission(LoginAct.this, deniedPermissions)) {
                // 用自定义的提示语引导用户去设置页面授权
                AndPermission.defaultSettingDialog(LoginAct.this, 300)
                        .setTitle("权限申请失败")
                        .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                        .setPositiveButton("好，去设置")
                        .setNegativeButton("取消", (dialog, which) -> {
                            // Cancelling the settings dialog closes the login screen.
                            LoginAct.this.finish();
                        })
                        .show();
            }
        }
    };
    /**
     * Compares the server version with the installed version code as integers. For example,
     * installed 12 and server "13" shows the dialog, while "12" or an empty version does nothing.
     * A non-numeric version makes Integer.parseInt throw.
     */
    ResponseObserver<AppInfoBean> updateCallback = new ResponseObserver<>(new ResponseCallback<AppInfoBean>() {
        @Override
        public void onFailure(Throwable e) {
            // Update-check failures are only logged and do not affect login.
            Logger.error("onError" + e.getMessage());
        }

        @Override
        public void onSuccess(AppInfoBean appInfoBean) {
            Logger.debug("onResponse");

            if (!TextUtils.isEmpty(appInfoBean.getVersion())
                    && AppUtils.getVersionCode() < Integer.parseInt(appInfoBean.getVersion())) {
                AppUtils.showUpdateDialog("有新版版了，赶紧去更新吧",
                        "https://developer.example/static/app/attendance_android.apk");
            }

        }
    });

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited tint helper can be null, so it is checked before tint is turned off for
        // this screen.
        if (statusBarTint != null) {
            statusBarTint.setTintEnabled(false);
        }
        //去除窗口背景
        getWindow().setBackgroundDrawable(null);

        Button login = findViewById(R.id.act_login_btn_login);
        TextView register = findViewById(R.id.act_login_btn_reg);
        TextView appVersion = findViewById(R.id.act_login_tv_version);
        phoneInput = findViewById(R.id.act_login_et_phone);
        register.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
        register.getPaint().setAntiAlias(true);// 抗锯齿
        appVersion.setText("V " + AppUtils.getVersionName());
        login.setOnClickListener(this);
        register.setOnClickListener(this);

        // 初始化电话号码
        String phone = configStore.getString("phone");
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
        }

        // A non-empty stored name skips login and opens HomeAct; in that case no update check and
        // no permission request runs.
        if (!TextUtils.isEmpty(configStore.getString("name"))) {
            IntentUtils.startActivityFinish(context, HomeAct.class, true);
        } else if (!AndPermission.hasPermission(this, AppPaths.permissions)) {
            // 所需权限未全部授权时先请求权限
            //步骤赋值为2，权限申请成功后不登录，直接执行更新
            checkStep = 2;
            // checkStep is 2 here, so granting the permissions at startup triggers only the update
            // check, not a login.
            AndPermission.with(this)
                    .requestCode(100)
                    .permission(AppPaths.permissions).callback(permissionCallback)
                    .send();
        } else {
            // With the permissions already held, startup goes directly to the update check, and
            // only when a network is available.
            if (DebugFlags.isNetworkAvailable()) {
                // 先判断是否有新版本
                subscription = Elvetia.checkUpdate(context, updateCallback);
            }
        }


    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_login_btn_login: {// 登录
                // Reset to 0 before any request, so a grant from this click resumes login rather
                // than a previous register or update step.
                checkStep = 0;
                phone = phoneInput.getText().toString();
                // Invalid input stops here with a toast; no permission request or network call is
                // made.
                if (DebugFlags.isValidAccount(phone)) {
                    if (AndPermission.hasPermission(this, AppPaths.permissions)) {
                        showLoading();
                        subscription = Elvetia.phoneCheck(phone, phoneCheckCallback);
                    } else {
                        AndPermission.with(this)
                                .requestCode(100) // 请求码
                                .permission(AppPaths.permissions).callback(permissionCallback).send();
                    }
                } else {
                    ToastUtil.showToast(getString(R.string.tips_account_error));
                }
                break;
            }
            case R.id.act_login_btn_reg: {//注册
                // Set before requesting, so the grant callback opens RegAct.
                checkStep = 1;
                // 检查所需权限列表中的权限是否全部已经被授权
                if (AndPermission.hasPermission(this, AppPaths.permissions)) {
                    IntentUtils.startActivityFinish(context, RegAct.class, false);
                } else {
                    // Unlike the login path, this request also supplies a rationale dialog, shown
                    // when the library asks for an explanation.
                    AndPermission.with(this)
                            .requestCode(100) // 请求码
                            .permission(AppPaths.permissions).callback(permissionCallback)
                            .rationale((requestCode, rationale) -> showPermissionRationale(requestCode, rationale))
                            .send();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 显示权限申请说明对话框.
     *
     * @param requestCode 请求码
     * @param rationale   权限申请说明
     */
    private void showPermissionRationale(int requestCode, Rationale rationale) {
        AndPermission.rationaleDialog(context, rationale).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause");
        // Unregisters the update manager each time the screen leaves the foreground.
        PgyUpdateManager.unregister();
    }


    //注册回退键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//按回退键
            // Back is handed to AppUtils.handleBackPress; super.onKeyDown is not called for any
            // key.
            AppUtils.handleBackPress(context);
        }
        //不再触发系统事件
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_login;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the permission and phone-check callback references on destroy.
        if (permissionCallback != null) {
            permissionCallback = null;
        }
        if (phoneCheckCallback != null) {
            phoneCheckCallback = null;
        }
    }

    /**
     * No handling of its own; the results go only to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 设置权限处理
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
