/*
 * Hosts three tabs (attendance, query and settings) as fragments in one container, switched by a
 * radio group. Each fragment is created and added under a fixed tag the first time its tab is
 * chosen, and after that it is only hidden or shown. currentTab tracks the shown tab, so
 * visibility hints follow the activity's pause and resume. When the debug flag is on it also
 * checks for a newer app version, and every resume starts location updates.
 */
package com.elvetia.attendance.act;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elvetia.attendance.R;
import com.elvetia.attendance.fragments.AttendanceFrag;
import com.elvetia.attendance.fragments.QueryFrag;
import com.elvetia.attendance.fragments.SettingFragment;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.AppInfoBean;
import com.elvetia.lib.util.Logger;
import com.pgyersdk.update.PgyUpdateManager;

public class HomeAct extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

    private AttendanceFrag attendanceFrag;
    private QueryFrag queryFrag;
    private SettingFragment settingFrag;

    private int currentTab = 0;

    private String currentTag;
    private String phone;

    /**
     * With a saved bundle, fragments are looked up by the same tags switchTab adds them under, so
     * existing ones are reused instead of being added twice. currentTag starts as the activity's
     * name, so the first tab event records where it came from.
     */
    @Override
    protected final void onCreate(Bundle bundle) {
        if (bundle != null) {
            FragmentManager fm = getSupportFragmentManager();
            attendanceFrag = (AttendanceFrag) fm.findFragmentByTag("AttendanceFrag");
            queryFrag = (QueryFrag) fm.findFragmentByTag("QueryFrag");
            settingFrag = (SettingFragment) fm.findFragmentByTag("SettingFrag");
        }
        super.onCreate(bundle);
        setContentView(R.layout.act_home);
        if (tintManager != null) {
            tintManager.setTintEnabled(false);
        }
        currentTab = 0;
        currentTag = getClass().getSimpleName();
        phone = PreferenceHelper.getInstance().getString("phone");
        RadioGroup radioGroup = findViewById(R.id.act_home_grtn_classify);
        radioGroup.setOnCheckedChangeListener(this);
        switchTab(R.id.act_home_rbtn_attendance);

        if (DebugFlags.isDebugEnabled()) {
            subscription = Elvetia.checkUpdate(context, versionCheckRequest);
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreate passes it to checkUpdate.
     * onSuccess parses the server version string as an int and compares it with the local version
     * code: "12" against 11 opens the update dialog, "11" does not, and an empty version is
     * skipped.
     */
    ResponseObserver<AppInfoBean> versionCheckRequest = new ResponseObserver<>(new ResponseCallback<AppInfoBean>() {

        @Override
        public void onFailure(Throwable t) {
            Logger.error("onError" + t.getMessage());
        }

        @Override
        public void onSuccess(AppInfoBean response) {
            Logger.debug("onResponse");
            if (!TextUtils.isEmpty(response.getVersion()) && AppUtils.getVersionCode() < Integer.parseInt(response.getVersion())) {
                AppUtils.showUpdateDialog("有新版版了，赶紧去更新吧", "https://downloads.example/static/app/attendance_android.apk");
            }
        }
    });

    /**
     * Does not call super, so nothing is written into outState, fragment state included.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Marks the current tab's fragment invisible, mirroring onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("onPause");
        setFragmentVisible(false);
        PgyUpdateManager.unregister();
    }

    /**
     * Sends the hint only to the fragment for currentTab; the others keep theirs. switchTab calls
     * this before changing currentTab and, when the chosen fragment already exists, again after,
     * so the old tab is hidden and the new one shown.
     */
    private void setFragmentVisible(boolean visible) {
        Logger.debug("setFraVisible" + visible + "====" + currentTab);
        if (attendanceFrag != null) {
            if (currentTab == 0) {
                attendanceFrag.setUserVisibleHint(visible);
            }
        }
        if (settingFrag != null) {
            if (currentTab == 2) {
                settingFrag.setUserVisibleHint(visible);
            }
        }
        if (queryFrag != null) {
            if (currentTab == 1) {
                queryFrag.setUserVisibleHint(visible);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(" onResume");
        setFragmentVisible(true);
        LocationHelper.getInstance().startLocation();
    }

    /**
     * Hides every existing fragment and tells the outgoing tab it is invisible before currentTab
     * changes. It then colors all buttons grey and the chosen one red, and shows or first adds the
     * chosen fragment in one committed transaction. Each click logs an event with the previous
     * tag: the first event from onCreate carries "HomeAct", and moving from attendance to query
     * then carries "AttendanceFrag".
     */
    private void switchTab(int id) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        hideAllFragments(transaction);
        setFragmentVisible(false);
        ((RadioButton) findViewById(R.id.act_home_rbtn_attendance)).setTextColor(AppUtils.getColor(R.color.cl_757575));
        ((RadioButton) findViewById(R.id.act_home_rbtn_query)).setTextColor(AppUtils.getColor(R.color.cl_757575));
        ((RadioButton) findViewById(R.id.act_home_rbtn_setting)).setTextColor(AppUtils.getColor(R.color.cl_757575));
        ((RadioButton) findViewById(id)).setTextColor(AppUtils.getColor(R.color.cl_d0111a));
        switch (id) {
            case R.id.act_home_rbtn_attendance:
                com.umeng.analytics.MobclickAgent.onEvent(context, "click_attendance", AppUtils.createSignedParams(currentTag, phone));
                currentTab = 0;
                if (attendanceFrag == null) {
                    attendanceFrag = new AttendanceFrag();
                    transaction.add(R.id.act_home_fl_content, attendanceFrag, "AttendanceFrag");
                } else {
                    setFragmentVisible(true);
                    transaction.show(attendanceFrag);
                }
                currentTag = "AttendanceFrag";
                break;
            case R.id.act_home_rbtn_query:
                com.umeng.analytics.MobclickAgent.onEvent(context, "click_query", AppUtils.createSignedParams(currentTag, phone));
                currentTab = 1;
                // Runs whenever query is chosen, even when the tab being left is settings.
                if (attendanceFrag != null) {
                    attendanceFrag.releaseHandler();
                }
                if (queryFrag == null) {
                    queryFrag = new QueryFrag();
                    transaction.add(R.id.act_home_fl_content, queryFrag, "QueryFrag");
                } else {
                    setFragmentVisible(true);
                    transaction.show(queryFrag);
                }
                currentTag = "QueryFrag";
                break;
            case R.id.act_home_rbtn_setting:
                com.umeng.analytics.MobclickAgent.onEvent(context, "click_setting", AppUtils.createSignedParams(currentTag, phone));
                currentTab = 2;
                if (attendanceFrag != null) {
                    attendanceFrag.releaseHandler();
                }
                if (settingFrag == null) {
                    settingFrag = new SettingFragment();
                    transaction.add(R.id.act_home_fl_content, settingFrag, "SettingFrag");
                } else {
                    setFragmentVisible(true);
                    transaction.show(settingFrag);
                    settingFrag.setUserVisibleHint(true);
                }
                currentTag = "SettingFrag";
                break;
        }
        transaction.commit();
    }

    /**
     * A null fragment was never added, so there is nothing to hide.
     */
    private void hideAllFragments(FragmentTransaction transaction) {
        if (attendanceFrag != null) {
            transaction.hide(attendanceFrag);
        }
        if (queryFrag != null) {
            transaction.hide(queryFrag);
        }
        if (settingFrag != null) {
            transaction.hide(settingFrag);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int id) {
        switchTab(id);
    }

    /**
     * Same handling as FlashAct: the helper decides and the key is reported as unhandled.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            AppUtils.handleBackPress(this);
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.act_home;
    }
}
