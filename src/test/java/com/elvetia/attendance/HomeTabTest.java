/*
 * Robolectric tests of the home attendance tab. They check the date and clock, today's punches
 * seeded into the stub server's map by reflection, and the range check that gates the one-key
 * button. moveTo feeds GPS fixes through the shadow LocationManager, with times advanced a minute
 * per fix. ShadowLooper.idleMainLooper advances the main looper's clock to run the delayed checks
 * and clock ticks. Short waits or sleeps let replies from the stub server arrive. Two further
 * tests cover pausing during an open check and dismissing stacked dialogs.
 */
package com.elvetia.attendance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.act.LoginAct;
import com.elvetia.attendance.fragments.AttendanceFrag;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's attendance tab: clock, today's punches, range check, one-key button. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Office coordinates used for in-range fixes. Adding 0.02 degrees of longitude moves about
     * 0.02 × 111.3 km × cos 39.9° ≈ 1.7 km east, used as out of range.
     */
    static final double OFFICE_LON = 116.397428, OFFICE_LAT = 39.909230;
    /**
     * Static, so it keeps growing across tests in this class, and each fix is newer than any
     * before it.
     */
    private static long fixTime = System.currentTimeMillis();
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();

    @Before
    public void setUp() throws Exception {
        // Every test runs as the stored staff user.
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void showsClockAndTodaysPunchesAndOpensCompoundAttendanceInRange() throws Exception {
        LocalDate today = LocalDate.now();
        // Seeds punches at 09:30 and 17:00 today, which the tab should read back.
        seedPunches(stub.server, TestSupport.STAFF, today.atTime(9, 30), today.atTime(17, 0));
        moveTo(OFFICE_LON, OFFICE_LAT);
        // setup runs the home activity through create, start and resume.
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();

        // The weekday is China's (GMT+8) whatever the device zone, so only its form is checked.
        assertTrue(text(home, R.id.fragment_attendance_tv_date).matches(today.getYear() + "年" + today.getMonthValue()
                + "月" + today.getDayOfMonth() + "日  星期[日一二三四五六]"));
        // The clock shows HH:mm:ss.
        String time = text(home, R.id.fragment_attendance_tv_time);
        assertTrue(time.matches("\\d\\d:\\d\\d:\\d\\d"));
        // The clock ticks every second: once the real second has turned, the next tick shows it.
        while (LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")).equals(time)) {
            Thread.sleep(10);
        }
        // Advancing the looper one second runs the pending tick, which redraws from the real clock
        // already past the shown second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotEquals(time, text(home, R.id.fragment_attendance_tv_time));

        // Today's punches come from the server asynchronously, hence the poll for up to 5 s.
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_start_work).equals("上班打卡：09:30"), 5000);
        assertEquals("下班打卡：17:00", text(home, R.id.fragment_attendance_tv_off_work));
        // getValue runs 1 for Monday to 7 for Sunday, so only Monday to Friday counts as working.
        // For example, a Saturday gives 6, and the status labels are expected to be INVISIBLE.
        boolean working = today.getDayOfWeek().getValue() <= 5;
        assertEquals(working ? View.VISIBLE : View.INVISIBLE, home.findViewById(R.id.fragment_attendance_tv_start_work_status).getVisibility());
        assertEquals(working ? View.VISIBLE : View.INVISIBLE, home.findViewById(R.id.fragment_attendance_tv_off_work_status).getVisibility());

        View button = home.findViewById(R.id.fragment_attendance_btn_attendance_one_key);
        // The button stays disabled until a range check has passed.
        assertFalse(button.isClickable());
        // The first range check is delayed; idling 5 s lets it run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_status).equals("已进入考勤范围"), 5000);
        assertTrue(button.isClickable());
        button.performClick();
        // The one-key button starts the compound check with the stored name.
        Intent next = TestSupport.nextStarted();
        assertEquals(ComplexVerifyAct.class.getName(), next.getComponent().getClassName());
        assertEquals("张伟", next.getStringExtra("name"));
    }

    @Test
    public void outOfRangeDisablesButtonAndRechecksEveryFiveSecondsThenEveryMinute() throws Exception {
        // About 1.7 km east of the office, outside the range.
        moveTo(OFFICE_LON + 0.02, OFFICE_LAT);
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        // With no punches seeded, the start-work line shows the not-punched text once the server
        // answers.
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_start_work).equals("上班打卡：未打卡"), 5000);
        View button = home.findViewById(R.id.fragment_attendance_btn_attendance_one_key);
        // Lets the first delayed range check run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_status).startsWith("不在考勤范围内，距公司"), 5000);
        // While out of range the button stays disabled.
        assertFalse(button.isClickable());

        // Out of range: checked again 5 s later, so walking into the office enables the button.
        moveTo(OFFICE_LON, OFFICE_LAT);
        // Five seconds is the out-of-range recheck interval.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_status).equals("已进入考勤范围"), 5000);
        assertTrue(button.isClickable());

        // In range: the next check waits a minute.
        moveTo(OFFICE_LON + 0.02, OFFICE_LAT);
        // Only 10 s into the one-minute in-range interval, so no new check is due.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Thread.sleep(300); // lets the answer to a check made too early arrive
        // Runs whatever reply arrived during the sleep.
        ShadowLooper.idleMainLooper();
        // The status must still read in range, showing no early check changed it.
        assertEquals("已进入考勤范围", text(home, R.id.fragment_attendance_tv_status));
        // 10 s + 50 s reaches the one-minute interval, so this check sees the out-of-range fix.
        ShadowLooper.idleMainLooper(50, TimeUnit.SECONDS);
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_status).startsWith("不在考勤范围内"), 5000);
        assertFalse(button.isClickable());
    }

    @Test
    public void withoutAFixTheStatusSaysLocationFailed() throws Exception {
        // No moveTo here, so there is no fix to check against.
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // After the first delayed check, the status reports that location failed.
        assertEquals("定位失败", text(home, R.id.fragment_attendance_tv_status));
        assertFalse(home.findViewById(R.id.fragment_attendance_btn_attendance_one_key).isClickable());
    }

    @Test
    public void pausingDropsTheOpenCheckAndResumingChecksAgain() throws Exception {
        moveTo(OFFICE_LON, OFFICE_LAT);
        ActivityController<HomeAct> controller = Robolectric.buildActivity(HomeAct.class).setup();
        HomeAct home = controller.get();
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_start_work).equals("上班打卡：未打卡"), 5000);
        // isRequesting is read with a null target, so it is a static field of the fragment.
        Field requesting = AttendanceFrag.class.getDeclaredField("isRequesting");
        requesting.setAccessible(true);
        // Runs main-looper tasks one at a time so the pause lands while the check is still open.
        while (!requesting.getBoolean(null)) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the range check goes out
        }
        // Pausing while the request is out must drop it.
        controller.pause(); // e.g. the one-key screen opens
        // Gives the stub server time to answer the dropped request; idling then runs anything it
        // delivered.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // The status still shows the locating text, so the late answer was ignored.
        assertEquals("正在定位…", text(home, R.id.fragment_attendance_tv_status));
        controller.resume();
        // Resuming starts a fresh check, which passes at the office fix.
        TestSupport.waitFor(() -> text(home, R.id.fragment_attendance_tv_status).equals("已进入考勤范围"), 5000);
    }

    @Test
    public void repeatedDialogsAreAllClosedByOneDismiss() throws Exception {
        HomeAct home = Robolectric.buildActivity(HomeAct.class).setup().get();
        LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
        // Dialogs from earlier setup are counted so only this test's dialogs are checked.
        int before = ShadowDialog.getShownDialogs().size();
        // Each dialog kind is shown twice and dismissed once.
        home.showProgressDialog();
        home.showProgressDialog();
        home.dismissProgressDialog();
        home.showSmallDialog("t", "m", v -> { });
        home.showSmallDialog("t", "m", v -> { });
        home.dismissSmallDialog();
        login.showLoading();
        login.showLoading();
        login.dismissLoading();
        login.showErrorDialog("t", "m", v -> { });
        login.showErrorDialog("t", "m", v -> { });
        login.dismissErrorDialog();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Eight shows add eight dialogs, so every show creates a new dialog. All of them must be
        // hidden, so one dismiss closes both copies of its kind.
        assertEquals(8, shown.size() - before);
        for (Dialog d : shown.subList(before, shown.size())) {
            assertFalse(d.isShowing());
        }
    }

    /** A fix from the GPS provider, as the device would report it (a minute after the last one). */
    static void moveTo(double lon, double lat) {
        // Sets the fix as last known and also delivers it to listeners, so both polling code and
        // registered clients see it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        // Each fix is a minute newer; the elapsed-realtime nanos use the same milliseconds, e.g.
        // 60_000 ms gives 60_000_000_000 ns.
        l.setTime(fixTime += 60_000);
        l.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(fixTime));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        shadowOf(lm).simulateLocation(l);
    }

    /** Prepares server state only: punches recorded at the given times. */
    @SuppressWarnings("unchecked")
    static void seedPunches(StubServer server, String phone, LocalDateTime... times) throws Exception {
        // Reaches StubServer's private punches map, keyed by phone, by reflection.
        Field f = StubServer.class.getDeclaredField("punches");
        f.setAccessible(true);
        ((Map<String, List<LocalDateTime>>) f.get(server)).computeIfAbsent(phone, k -> new ArrayList<>()).addAll(List.of(times));
    }

    /**
     * Reads the text of a TextView by id; an id that is not a TextView throws ClassCastException.
     */
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
