/*
 * Settings screen hosted by HomeAct: it shows the stored user profile (name, department, company,
 * avatar, app version) read from preferences, a reminder toggle that sets or cancels an alarm, and
 * entry points to face, voice and compound attendance checks. Changing the avatar runs as a chain:
 * a click on headImage opens headPopup, and photoDialogListener passes the choice to pickPhoto.
 * The photo library then hands a compressed crop to takeSuccess, which uploads it, and
 * uploadCallback shows and caches the image once the server accepts it. A single clickListener
 * handles both views and dialog buttons. It and the callbacks cast context to HomeAct for progress
 * and dialog calls, so the host must be a HomeAct.
 */
package com.elvetia.attendance.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.umeng.analytics.MobclickAgent;
import com.elvetia.attendance.R;
import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.FaceVerifyAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.act.VoiceRegAct;
import com.elvetia.attendance.act.VoiceVerifyAct;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.BitmapUtil;
import com.elvetia.attendance.util.FileUtil;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.attendance.util.StorageUtils;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.attendance.view.BottomSelectDialog;
import com.elvetia.attendance.view.RoundImageView;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.BaseResponseBean;
import com.elvetia.lib.network.model.SpeakerStatusCheckBean;
import com.elvetia.lib.util.Logger;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoFragment;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;
import com.pgyersdk.update.PgyUpdateManager;

import java.io.File;
import java.util.Date;

/**
 * Extends TakePhotoFragment so the photo library's takeSuccess, takeFail and takeCancel callbacks
 * arrive here, and listens for checked changes on the reminder toggle.
 */
public class SettingFragment extends TakePhotoFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Set from getActivity() in onCreateView; the listeners and callbacks cast it to HomeAct, so
     * they assume the view has been created.
     */
    private Context context;
    private Button logoutButton;
    private TextView nameText;
    private BottomSelectDialog logoutPopup;
    private BottomSelectDialog headPopup;
    private RoundImageView headImage;
    private TextView companyText;
    private TextView departText;
    private TextView versionText;
    private String userName;
    /**
     * Read from preferences in onCreateView; the phone is the key sent to the server calls and
     * attached to every analytics event.
     */
    private String userPhone;
    private ToggleButton remindToggle;
    /**
     * Holds the last picked image from takeSuccess until the upload result; uploadCallback
     * displays and caches it only when the server reports success.
     */
    private Bitmap headBitmap;
    /**
     * Static, so every instance shares the one helper obtained when the class loads.
     */
    private static PreferenceHelper prefs = PreferenceHelper.getInstance();
    /**
     * Handles only headPopup's items; as a field initializer it exists before onCreateView builds
     * that dialog.
     */
    private View.OnClickListener photoDialogListener = view -> onPhotoSourceClick(view);

    private void onPhotoSourceClick(View v) {
        // The popup is dismissed before the picker starts, whichever item was tapped.
        headPopup.dismiss();
        switch (v.getId()) {
            // The first item (labelled as the image store in onCreateView) picks from the gallery;
            // the second captures with the camera.
            case R.id.layout_bottom_select_dialog_tv_1:
                pickPhoto(false);
                break;
            case R.id.layout_bottom_select_dialog_tv_2:
                pickPhoto(true);
                break;
        }
    }

    private void pickPhoto(boolean isTakePhoto) {
        // Both sources write to the same temp.png in the image cache directory, so each pick
        // overwrites the previous one.
        Uri imageUri = Uri.fromFile(new File(StorageUtils.getImageCacheDir(), "temp.png"));
        TakePhoto takePhoto = getTakePhoto();
        // Compression limits the result to 100 * 1024 = 102400 bytes and a max pixel setting of
        // 80, with raw-file reserving turned off.
        CompressConfig compressConfig = new CompressConfig.Builder()
                .setMaxSize(100 * 1024)
                .setMaxPixel(80)
                .enableReserveRaw(false)
                .create();
        takePhoto.onEnableCompress(compressConfig, false);
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);
        takePhoto.setTakePhotoOptions(builder.create());
        CropOptions.Builder cropBuilder = new CropOptions.Builder();
        // An aspect of 80:80 gives a square crop, and the output is fixed at 80 x 80 pixels.
        cropBuilder.setAspectX(80).setAspectY(80);
        cropBuilder.setOutputX(80).setOutputY(80);
        cropBuilder.setWithOwnCrop(false);
        if (isTakePhoto) {
            takePhoto.onPickFromCaptureWithCrop(imageUri, cropBuilder.create());
        } else {
            takePhoto.onPickFromGalleryWithCrop(imageUri, cropBuilder.create());
        }
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        // A failed pick is reported under the same header_pic_failed event as failed uploads,
        // carrying the library's message.
        MobclickAgent.onEvent(context, "header_pic_failed", AppUtils.createSignedParams(msg, userPhone));
        Logger.error(msg);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // The compressed file is decoded, not the original, so the size-limited image is what gets
        // uploaded.
        headBitmap = BitmapFactory.decodeFile(result.getImage().getCompressPath());
        uploadHeadPic();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(" setUserVisibleHint() " + isVisibleToUser);
        // Page start and end analytics are paired with the fragment becoming visible or hidden.
        if (isVisibleToUser) {
            MobclickAgent.onPageStart(getClass().getSimpleName());
            // The attendance-OK flag is cleared right after the time is stored, so the success dialog
            // shows once per flag set.
            if (AttendanceApp.getInstance().isAttendanceOkPending()) {
                // The OK button of this dialog is routed to clickListener, which dismisses it
                // through HomeAct.
                PreferenceHelper.getInstance().putString("attendanceTime", new Date().toString());
                AttendanceApp.getInstance().setAttendanceOkPending(false);
                ((HomeAct) context).showOkDialog(getActivity(), getString(R.string.tips_attendance_ok), AttendanceApp.showTime,
                        clickListener);
            }
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later use of context depends on this assignment having run.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        userName = prefs.getString("name");
        userPhone = prefs.getString("phone");
        String company = prefs.getString("company");
        bindViews(view);
        // 显示头像
        byte[] bytes = FileUtil.readBytes(AppPaths.headImagePath);
        Bitmap bitmap;
        if (bytes != null) {
            bitmap = BitmapUtil.toBitmap(bytes);
            headImage.setImageBitmap(bitmap);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            headImage.setImageBitmap(bitmap);
        }
        boolean isRemind = prefs.getBoolean("isRemind");
        // The saved state is applied before the listener is attached, so restoring it does not set
        // or cancel the alarm again.
        remindToggle.setChecked(isRemind);
        remindToggle.setOnCheckedChangeListener(this);
        nameText.setText(userName);
        String departName = prefs.getString("depart");
        departText.setText(departName);
        companyText.setText(company);
        versionText.setText(AppUtils.getVersionName());
        // The logout dialog hides its first item and uses the second as the confirm action, which
        // clickListener handles as layout_bottom_select_dialog_tv_2.
        logoutPopup = new BottomSelectDialog(getActivity(), clickListener);
        logoutPopup.setTitle(getString(R.string.logout));
        logoutPopup.setFirstItemVisibility(View.GONE);
        logoutPopup.setSecondItemVisibility(View.VISIBLE);
        logoutPopup.setSecondItemText(getString(R.string.logout_current_user));

        // The avatar dialog needs its own listener because its second item has the same id that
        // clickListener treats as logout.
        headPopup = new BottomSelectDialog(getActivity(), photoDialogListener);
        headPopup.setTitle(getString(R.string.select_head_img));
        headPopup.setFirstItemVisibility(View.VISIBLE);
        headPopup.setSecondItemVisibility(View.VISIBLE);
        headPopup.setFirstItemText(getString(R.string.img_store));
        headPopup.setSecondItemText(getString(R.string.take_photo));
        return view;
    }

    /**
     * The three attendance entry views stay local because their only job is to route clicks to
     * clickListener.
     */
    private void bindViews(View view) {
        nameText = view.findViewById(R.id.fragment_setting_tv_name);
        headImage = view.findViewById(R.id.fragment_setting_iv_head);
        departText = view.findViewById(R.id.fragment_setting_tv_depart);
        logoutButton = view.findViewById(R.id.fragment_setting_btn_logout);
        versionText = view.findViewById(R.id.fragment_setting_tv_version);
        companyText = view.findViewById(R.id.fragment_setting_tv_company);
        remindToggle = view.findViewById(R.id.fragment_setting_tbtn_remind);
        TextView speakerView = view.findViewById(R.id.fragment_setting_tv_attendance_speaker);
        TextView faceView = view.findViewById(R.id.fragment_setting_tv_attendance_face);
        TextView compoundView = view.findViewById(R.id.fragment_setting_tv_attendance_compound);

        headImage.setOnClickListener(clickListener);
        logoutButton.setOnClickListener(clickListener);
        faceView.setOnClickListener(clickListener);
        speakerView.setOnClickListener(clickListener);
        compoundView.setOnClickListener(clickListener);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the reminder toggle registers this listener, so the default branch does nothing.
        switch (buttonView.getId()) {
            case R.id.fragment_setting_tbtn_remind:
                // The choice is stored first, then the alarm is set or cancelled to match it.
                prefs.putBoolean("isRemind", isChecked);
                if (isChecked) {
                    AppUtils.setAlarm();
                } else {
                    AppUtils.cancelAlarm();
                }
                break;
            default:
        }
    }

    private void uploadHeadPic() {
        ((HomeAct) getActivity()).showProgressDialog();
        // The progress dialog shown above is dismissed by uploadCallback on both success and
        // failure.
        String base64 = BitmapUtil.toBase64(headBitmap);
        Elvetia.uploadHeaderPic(userPhone, base64, uploadCallback);
    }

    private ResponseObserver<BaseResponseBean> uploadCallback = new ResponseObserver<>(new ResponseCallback<BaseResponseBean>() {
        @Override
        public void onSuccess(BaseResponseBean baseResponseBean) {
            // Server code "0" means success; any other code is logged to analytics and its msg is
            // shown.
            if ("0".equals(baseResponseBean.code)) {
                ToastUtil.showToast(R.string.tips_upload_success);
                MobclickAgent.onEvent(context, "header_pic_succeed", AppUtils.createSignedParams("头像上传成功", userPhone));
                headImage.setImageBitmap(headBitmap);
                String base64 = BitmapUtil.toBase64(headBitmap);
                // The cache holds the bytes that BitmapUtil.toBase64 produced, which onCreateView
                // later turns back into a bitmap with BitmapUtil.toBitmap.
                FileUtil.writeBytes(AppPaths.headImagePath, Base64.decode(base64, Base64.DEFAULT));
            } else {
                MobclickAgent.onEvent(context, "header_pic_failed", AppUtils.createSignedParams(baseResponseBean.toString(), userPhone));
                ToastUtil.showToast(baseResponseBean.msg);
            }
            ((HomeAct) getActivity()).dismissProgressDialog();
        }

        @Override
        public void onFailure(Throwable e) {
            MobclickAgent.onEvent(context, "header_pic_failed", AppUtils.createSignedParams(e.getMessage(), userPhone));
            Logger.error("Exception:" + e.getMessage());
            ToastUtil.showToast(R.string.tips_network_failed);
            ((HomeAct) getActivity()).dismissProgressDialog();
        }
    });

    private ResponseObserver<SpeakerStatusCheckBean> speakerCallback = new ResponseObserver<>(new ResponseCallback<SpeakerStatusCheckBean>() {
        @Override
        public void onSuccess(SpeakerStatusCheckBean statusCheckBean) {
            // Only the exact string "True" counts as registered and goes straight to
            // VoiceVerifyAct; any other value opens a small dialog whose OK button leads to
            // VoiceRegAct through clickListener.
            if ("True".equals(statusCheckBean.speaker.registered)) {
                IntentUtils.startActivityWithExtra(context, "name", userPhone, VoiceVerifyAct.class, false);
            } else {
                ((HomeAct) context).showSmallDialog(context.getString(R.string.tips_speaker_unregister), context.getString(R.string.tips_speaker_register), clickListener);
            }
            ((HomeAct) context).dismissProgressDialog();
        }

        @Override
        public void onFailure(Throwable e) {
            ((HomeAct) context).dismissProgressDialog();
            ToastUtil.showToast(R.string.tips_network_failed);
        }
    });

    /**
     * Dispatches on view id for the setting views and for the buttons of the small, OK and logout
     * dialogs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_dialog_small_tv_cancel:
                    ((HomeAct) context).dismissSmallDialog();
                    break;
                case R.id.layout_dialog_small_tv_ok:
                    MobclickAgent.onEvent(context, "click_attendance_voice", AppUtils.createSignedParams("点击体验声纹考勤", userPhone));
                    IntentUtils.startActivityWithExtra(context, "phone", userPhone, VoiceRegAct.class, false);
                    ((HomeAct) context).dismissSmallDialog();
                    break;
                case R.id.layout_dialog_attendance_ok_tv_ok:
                    ((HomeAct) context).dismissOkDialog();
                    break;
                case R.id.layout_bottom_select_dialog_tv_2:
                    // Preferences are cleared first, so the empty name and false isRemind written
                    // afterwards are the only values left before LoginAct starts; userPhone is
                    // still set for the analytics event because it was read earlier.
                    prefs.clear();
                    PgyUpdateManager.unregister();
                    FileUtil.deleteFile(new File(AppPaths.headImagePath));
                    prefs.putString("name", "");
                    prefs.putBoolean("isRemind", false);
                    AppUtils.cancelAlarm();
                    LocationHelper.getInstance().stopLocation();
                    MobclickAgent.onEvent(context, "click_logout", AppUtils.createSignedParams("点击注销", userPhone));
                    IntentUtils.startActivityFinish(context, LoginAct.class, true);
                    break;
                case R.id.fragment_setting_tv_attendance_compound:
                    MobclickAgent.onEvent(context, "click_attendance_compound", AppUtils.createSignedParams("点击体验复合考勤", userPhone));
                    // The compound check receives the user name and flag "0", while the face check
                    // receives the phone number under the name key.
                    IntentUtils.startActivityWithExtras(context, new String[]{"name", "flag"}, new String[]{userName, "0"},
                            ComplexVerifyAct.class, false);
                    break;
                case R.id.fragment_setting_tv_attendance_face:
                    MobclickAgent.onEvent(context, "click_attendance_face", AppUtils.createSignedParams("点击体验人脸考勤", userPhone));
                    IntentUtils.startActivityWithExtra(context, "name", userPhone, FaceVerifyAct.class, false);
                    break;
                case R.id.fragment_setting_tv_attendance_speaker:
                    ((HomeAct) context).showProgressDialog();
                    Elvetia.speakerStatusCheck(userPhone, speakerCallback);
                    break;
                case R.id.fragment_setting_btn_logout:
                    logoutPopup.showAtLocation(logoutButton, Gravity.BOTTOM, 0, 0);
                    break;
                case R.id.fragment_setting_iv_head:
                    MobclickAgent.onEvent(context, "click_header_pic", AppUtils.createSignedParams("点击头像", userPhone));
                    // Both popups are anchored to the logout button at the bottom of the window.
                    headPopup.showAtLocation(logoutButton, Gravity.BOTTOM, 0, 0);
                    break;
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("onDetach()");
        // Only a popup that is currently showing is dismissed and its reference cleared; a hidden
        // one is left as it is.
        if (logoutPopup != null && logoutPopup.isShowing()) {
            logoutPopup.dismiss();
            logoutPopup = null;
        }
        if (headPopup != null && headPopup.isShowing()) {
            headPopup.dismiss();
            headPopup = null;
        }
    }
}
