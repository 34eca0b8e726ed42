/*
 * Checks the daily reminder along three paths: the settings toggle, the alarm receiver and the
 * boot broadcast. Each test stores a user, then reads back the isRemind preference, the alarms the
 * shadow AlarmManager holds and notification id 0 from the shadow NotificationManager.
 * assertDailyAt0920 checks the single scheduled alarm, and isWeekday decides whether a
 * notification is expected, so the assertions hold on whatever day the test runs.
 */
package com.elvetia.attendance;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ToggleButton;

import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.app.AlarmBroadcastReceiver;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings toggle arms a daily 09:20 reminder that posts on weekdays until clocked in. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void toggleArmsTheDailyReminderAndItPostsOnWeekdays() {
        HomeAct home = TestSupport.openSettings();
        ToggleButton toggle = home.findViewById(R.id.fragment_setting_tbtn_remind);
        toggle.performClick();
        assertTrue(PreferenceHelper.getInstance().getBoolean("isRemind"));
        // The alarm is returned so it can be fired at once instead of at 09:20.
        ShadowAlarmManager.ScheduledAlarm alarm = assertDailyAt0920();

        shadowOf(alarms).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // Notification id 0 is expected on weekdays only.
        assertEquals(isWeekday(), shadowOf(notifications).getNotification(0) != null);

        // A second click turns the reminder off: the preference reads false and no alarm is left.
        toggle.performClick();
        assertFalse(PreferenceHelper.getInstance().getBoolean("isRemind"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderStaysSilentAfterTodaysPunchOnly() {
        // The last punch is stored as yesterday's Date.toString, so it does not count for today
        // and the reminder still posts on a weekday.
        PreferenceHelper.getInstance().putString("attendanceTime", new Date(System.currentTimeMillis() - 86_400_000L).toString());
        remind();
        assertEquals(isWeekday(), shadowOf(notifications).getNotification(0) != null);

        // A punch as the verification screens report it, shown on the home tab.
        notifications.cancelAll();
        AttendanceApp.getInstance().setAttendanceOkPending(true);
        Robolectric.buildActivity(HomeAct.class).setup();
        // After HomeAct is set up with the pending flag, the receiver posts nothing, weekday or
        // not.
        remind();
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void bootRearmsTheReminderOnlyWhenSwitchedOn() {
        // With isRemind never stored, boot must schedule nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        PreferenceHelper.getInstance().putBoolean("isRemind", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertDailyAt0920();
    }

    private void remind() {
        // An explicit intent delivers straight to the receiver without waiting for an alarm.
        app.sendBroadcast(new Intent(app, AlarmBroadcastReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    /** The day the receiver reads, from the same default calendar. */
    private static boolean isWeekday() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY;
    }

    private ShadowAlarmManager.ScheduledAlarm assertDailyAt0920() {
        // Exactly one alarm is allowed, so arming twice would fail here.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        long now = System.currentTimeMillis();
        // The first trigger lies after now and at most a day ahead: at 10:00 it is tomorrow's
        // 09:20, at 08:00 today's.
        assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, at.get(Calendar.MINUTE));
        return alarm;
    }
}
