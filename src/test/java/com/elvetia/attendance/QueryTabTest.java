/*
 * Checks HomeAct's query tab against punches seeded on the stub server: month title, normal-day
 * count, abnormal marks and lunar labels in the month grid, the day detail after a tap, and month
 * changes by horizontal swipes. Each test stores a user in setUp, seeds punches, then calls
 * openQueryTab, which builds the activity, switches tabs and waits for the loading gif to hide.
 * The tap and swipe helpers reach cells through currentGrid, the visible child of the calendar's
 * flipper, and match a cell by the Date held in its first child's tag.
 */
package com.elvetia.attendance;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.elvetia.attendance.act.HomeAct;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import static com.elvetia.attendance.HomeTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The home screen's query tab: month calendar, marks, normal-day count, day detail, swipes. */
@RunWith(RobolectricTestRunner.class)
public class QueryTabTest {
    @Rule
    public final TestSupport.Stub stub = new TestSupport.Stub();
    /**
     * Set by openQueryTab; flipper, currentGrid, cell, tap and swipe read it, so they need
     * openQueryTab to have run first.
     */
    private HomeAct home;

    @Before
    public void setUp() throws Exception {
        TestSupport.storeUser(TestSupport.STAFF, "张伟");
    }

    @Test
    public void currentMonthShowsLunarLabelsMarksCountAndDayDetail() throws Exception {
        LocalDate today = LocalDate.now();
        HomeTabTest.seedPunches(stub.server, TestSupport.STAFF, today.atTime(8, 50), today.atTime(18, 10));
        openQueryTab();
        String title = String.format("%d年%02d月", today.getYear(), today.getMonthValue());
        assertEquals(title, text(home, R.id.fragment_query_tv_date));
        // java.time numbers Monday to Friday 1 to 5, so on a weekday the two seeded punches make
        // one normal day; on a weekend the expected count is 0.
        boolean working = today.getDayOfWeek().getValue() <= 5;
        assertEquals("本月正常出勤 " + (working ? 1 : 0) + " 天", text(home, R.id.fragment_query_tv_days));

        GridView grid = currentGrid();
        int monthStarts = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            String lunar = ((TextView) cell.findViewById(R.id.item_calender_date1)).getText().toString();
            // A label is either a lunar month name, shown on a lunar month's first day, or a day
            // name; the message argument prints the label if it fails.
            assertTrue(lunar, lunar.matches("闰?[正二三四五六七八九十冬腊]月|初[一二三四五六七八九十]|十[一二三四五六七八九]|二十|廿[一二三四五六七八九]|三十"));
            if (lunar.endsWith("月")) monthStarts++;
            // Past working days of this month have no punch: marked; weekends and today are not.
            LocalDate day = dateOf(cell);
            boolean abnormal = day.getMonth() == today.getMonth() && day.isBefore(today) && day.getDayOfWeek().getValue() <= 5;
            assertEquals(day.toString(), abnormal ? View.VISIBLE : View.INVISIBLE,
                    cell.findViewById(R.id.item_calender_status).getVisibility());
        }
        // Lunar months last 29 or 30 days, so a grid of about a month holds one or two month-name
        // labels.
        assertTrue(monthStarts >= 1 && monthStarts <= 2);

        // Today's seeded 08:50 and 18:10 are expected back in the detail, both with the normal
        // status.
        tap(today);
        assertEquals("08:50", text(home, R.id.fragment_query_tv_start_work_time));
        assertEquals("正常", text(home, R.id.fragment_query_tv_start_work_status));
        assertEquals("18:10", text(home, R.id.fragment_query_tv_off_work_time));
        assertEquals("正常", text(home, R.id.fragment_query_tv_off_work_status));

        // Not past the current month.
        swipe(300, 10);
        assertEquals("无法查询当前月以后的考勤信息！", ShadowToast.getTextOfLatestToast());
        assertEquals(title, text(home, R.id.fragment_query_tv_date));
    }

    @Test
    public void swipingBackToAShortMonthLoadsItsWholeMonth() throws Exception {
        // The nearest earlier month with fewer than 31 days; the calendar asks for day 01..31.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        int swipes = 0;
        do {
            month = month.minusMonths(1);
            swipes++;
        } while (month.lengthOfMonth() == 31);
        LocalDate normal = month;
        while (normal.getDayOfWeek().getValue() > 4) normal = normal.plusDays(1);
        LocalDate late = normal.plusDays(1);
        HomeTabTest.seedPunches(stub.server, TestSupport.STAFF, normal.atTime(8, 55), normal.atTime(18, 5),
                late.atTime(9, 40), late.atTime(17, 30));
        openQueryTab();
        // Each left-to-right swipe goes back one month; waiting for that month's title and for the
        // gif to hide keeps the next swipe and the final checks on a loaded month.
        for (int i = 1; i <= swipes; i++) {
            swipe(10, 300);
            LocalDate shown = LocalDate.now().withDayOfMonth(1).minusMonths(i);
            TestSupport.waitFor(() -> text(home, R.id.fragment_query_tv_date)
                    .equals(String.format("%d年%02d月", shown.getYear(), shown.getMonthValue())), 5000);
            TestSupport.waitFor(() -> home.findViewById(R.id.fragment_query_gif).getVisibility() == View.GONE, 5000);
        }
        // Only the 08:55/18:05 day counts; late is marked, and the other past weekdays have no
        // punch.
        assertEquals("本月正常出勤 1 天", text(home, R.id.fragment_query_tv_days));
        assertEquals(View.INVISIBLE, cell(normal).findViewById(R.id.item_calender_status).getVisibility());
        assertEquals(View.VISIBLE, cell(late).findViewById(R.id.item_calender_status).getVisibility());
        tap(normal);
        assertEquals("08:55", text(home, R.id.fragment_query_tv_start_work_time));
        assertEquals("18:05", text(home, R.id.fragment_query_tv_off_work_time));
        tap(late);
        assertEquals("09:40", text(home, R.id.fragment_query_tv_start_work_time));
        assertEquals("迟到", text(home, R.id.fragment_query_tv_start_work_status));
        assertEquals("17:30", text(home, R.id.fragment_query_tv_off_work_time));
        assertEquals("早退", text(home, R.id.fragment_query_tv_off_work_status));
    }

    @Test
    public void failedLoadShowsNoPunchAndLeavingDropsALateAnswer() throws Exception {
        // Set before openQueryTab, so the first month load fails and both detail statuses keep the
        // no-punch text.
        System.setProperty("elvetia.server", "http://127.0.0.1:1"); // nothing answers there
        openQueryTab();
        assertEquals("网络请求失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals("未打卡", text(home, R.id.fragment_query_tv_start_work_status));
        assertEquals("未打卡", text(home, R.id.fragment_query_tv_off_work_status));

        // Back on the stub server, so the second activity's request gets an answer, but only after
        // that activity is destroyed.
        System.setProperty("elvetia.server", "http://127.0.0.1:" + stub.server.port());
        ActivityController<HomeAct> controller = Robolectric.buildActivity(HomeAct.class).setup();
        controller.get().findViewById(R.id.act_home_rbtn_query).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy(); // the month is still on its way
        Thread main = Thread.currentThread();
        // A failure in a callback run on the main looper would reach this handler; a recorder
        // takes its place and finally puts the saved one back.
        Thread.UncaughtExceptionHandler crashes = main.getUncaughtExceptionHandler();
        Throwable[] crash = {null};
        main.setUncaughtExceptionHandler((t, e) -> crash[0] = e); // what would end the app
        try {
            // Gives the stub server's answer time to arrive before the looper runs what it posted.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        } finally {
            main.setUncaughtExceptionHandler(crashes);
        }
        assertNull(crash[0]);
    }

    private void openQueryTab() {
        home = Robolectric.buildActivity(HomeAct.class).setup().get();
        home.findViewById(R.id.act_home_rbtn_query).performClick();
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> home.findViewById(R.id.fragment_query_gif).getVisibility() == View.GONE, 5000);
    }

    private ViewFlipper flipper() {
        // Depends on the layout: the calendar's first child holds the flipper as its second child.
        return (ViewFlipper) ((ViewGroup) ((ViewGroup) home.findViewById(R.id.calendar)).getChildAt(0)).getChildAt(1);
    }

    /** The month grid on screen. */
    private GridView currentGrid() {
        // Scans flipper children until one is visible; it expects one of them to be.
        for (int i = 0; ; i++) {
            if (flipper().getChildAt(i).getVisibility() == View.VISIBLE) return (GridView) flipper().getChildAt(i);
        }
    }

    private View cell(LocalDate date) {
        GridView grid = currentGrid();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (dateOf(cell).equals(date)) return cell;
        }
        throw new AssertionError("no cell for " + date);
    }

    private static LocalDate dateOf(View cell) {
        // Converted in the system default zone, so it compares with LocalDate.now().
        Date date = (Date) ((ViewGroup) cell).getChildAt(0).getTag();
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** A finger's tap on the day's cell. */
    private void tap(LocalDate date) {
        View cell = cell(date);
        // getLeft and getTop are relative to the grid, so this is the cell's centre in the grid's
        // coordinates, where its touch events are dispatched.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        currentGrid().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart form a tap, not a drag.
        currentGrid().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A horizontal fling across the calendar, then the slide animation played out. */
    private void swipe(float fromX, float toX) {
        GridView grid = currentGrid();
        long t = SystemClock.uptimeMillis();
        float y = grid.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four evenly spaced moves 10 ms apart: for swipe(10, 300) x runs 82.5, 155, 227.5,
            // 300, so the whole gesture covers 290 px in 50 ms.
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
        // Robolectric's ViewFlipper flips without animating: play the slide out as drawing would.
        Animation slide = flipper().getInAnimation();
        // No in-animation means there is nothing to play out.
        if (slide == null) return;
        slide.initialize(grid.getWidth(), grid.getHeight(), grid.getWidth(), grid.getHeight());
        slide.setStartTime(SystemClock.uptimeMillis());
        // Asking for the transformation at start plus duration runs the animation to its end, so
        // its end listeners fire; idling then runs what they posted.
        slide.getTransformation(SystemClock.uptimeMillis() + slide.getDuration(), new Transformation());
        ShadowLooper.idleMainLooper();
    }
}
