/*
 * Runs one full logout through HomeAct under Robolectric: a user and a head picture file are
 * stored, the activity starts location updates, the settings tab arms the reminder, and the logout
 * popup is confirmed. The result is read back from PreferenceHelper, the file system, the shadow
 * AlarmManager and LocationManager, and the next started activity that TestSupport.nextStarted
 * reports.
 */
package com.elvetia.attendance;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.PopupWindow;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.fragments.SettingFragment;
import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.FileUtil;
import com.elvetia.attendance.util.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging out from the settings tab forgets the user, cancels the reminder and returns to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Test
    public void logoutClearsUserHeadPictureAndReminderStopsLocationAndOpensLogin() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
        FileUtil.writeBytes(AppPaths.headImagePath, new byte[]{1, 2, 3});
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        LocationManager location = home.getSystemService(LocationManager.class);
        // Listeners must be registered at start, or the emptiness check after logout would pass
        // without the logout doing anything.
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        home.findViewById(R.id.act_home_rbtn_setting).performClick();
        // Idling lets the tab switch's fragment transaction run, so the settings views exist
        // before they are clicked.
        ShadowLooper.idleMainLooper();

        // Turning the reminder on schedules an alarm, which gives the logout something to cancel.
        home.findViewById(R.id.fragment_setting_tbtn_remind).performClick();
        AlarmManager alarms = home.getSystemService(AlarmManager.class);
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());

        home.findViewById(R.id.fragment_setting_btn_logout).performClick();
        // logoutPopup is private in SettingFragment, so reflection reads it from the fragment
        // found under the "SettingFrag" tag.
        Field f = SettingFragment.class.getDeclaredField("logoutPopup");
        f.setAccessible(true);
        PopupWindow popup = (PopupWindow) f.get(home.getSupportFragmentManager().findFragmentByTag("SettingFrag"));
        assertTrue(popup.isShowing());
        // The popup's second option is the one that confirms the logout here.
        popup.getContentView().findViewById(R.id.layout_bottom_select_dialog_tv_2).performClick();

        // Name and phone must read back empty, the picture file must be deleted, and alarms and
        // location listeners must be gone.
        assertEquals("", PreferenceHelper.getInstance().getString("name"));
        assertEquals("", PreferenceHelper.getInstance().getString("phone"));
        assertFalse(new File(AppPaths.headImagePath).exists());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(location).getLocationUpdateListeners().isEmpty());
        Intent next = TestSupport.nextStarted();
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
