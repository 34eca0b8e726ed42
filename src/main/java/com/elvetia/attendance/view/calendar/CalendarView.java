/*
 * A month calendar: a weekday header above a ViewFlipper that holds grids for the displayed month,
 * the next month and the previous month. A horizontal fling starts the flipper animation, moves
 * month, year and the static displayCalendar, and tells the change listener. When an animation
 * ends, refreshGrids rebuilds all three grids around the new month. Forward swipes are refused
 * while the month from construction is displayed, and taps on the current grid are mapped to a day
 * cell whose tag holds its Date.
 */
package com.elvetia.attendance.view.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.lib.util.Logger;
import com.elvetia.lib.network.model.AttendanceDetailBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarView extends LinearLayout
        implements GestureDetector.OnGestureListener, View.OnTouchListener, Animation.AnimationListener {
    /**
     * Static, so all instances share it, and each new instance's constructor resets it to now,
     * which also moves the month any other instance displays.
     */
    private static Calendar displayCalendar = Calendar.getInstance();

    private int screenWidth;

    private Animation slideInFromRight;
    private Animation slideOutToLeft;
    private Animation slideInFromLeft;
    private Animation slideOutToRight;
    private ViewFlipper viewFlipper;

    private GestureDetector gestureDetector = null;

    private Context context;

    private GridView currentGrid;
    private CalendarAdapter currentAdapter;
    private CalendarAdapter prevAdapter;
    private CalendarAdapter nextAdapter;
    /**
     * The same list goes to all three adapters; setMarkDates replaces its contents in place, so
     * notifying the adapters is enough to redraw.
     */
    private final List<AttendanceDetailBean.DetailEntity> markedDates;
    private LinearLayout container;

    private OnCalendarItemClickListener itemClickListener;
    private OnCalendarChangedListener changeListener;
    private Calendar selectedCalendar = Calendar.getInstance();
    private Resources resources;

    /**
     * Zero-based like Calendar.MONTH; together with year this mirrors displayCalendar and is what
     * the month moves change first.
     */
    private int month = 0;
    private int year = 0;
    /**
     * The year followed by the zero-based month without padding, the same form onFling builds from
     * year and month to compare against it.
     */
    private String currentYearMonth;

    public void setChangeListener(OnCalendarChangedListener listener) {
        changeListener = listener;
    }

    public CalendarView(Context context) {
        this(context, null);
    }

    /**
     * The month is made one-based before formatting, unlike currentYearMonth, which keeps it
     * zero-based.
     */
    public String getDateStr(){
        return displayCalendar.get(Calendar.YEAR) + FormatUtils.formatTwoDigits(displayCalendar.get(Calendar.MONTH) + 1);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        markedDates = new ArrayList<>();
        resources = context.getResources();
        // Reset before initView, because resetToCurrentMonth and refreshGrids read it.
        displayCalendar = Calendar.getInstance();
        currentYearMonth = (displayCalendar.get(Calendar.YEAR) + "" + displayCalendar.get(
                Calendar.MONTH));
        Logger.debug(" currentYear_Month" + currentYearMonth);
        initView();
    }

    private void initView() {
        screenWidth = resources.getDisplayMetrics().widthPixels;
        // Each animation slides a full screen width in 400 ms and reports to this view, so a swipe
        // calls refreshGrids once for each of its two animations.
        slideInFromRight = new TranslateAnimation(screenWidth, 0, 0, 0);
        slideInFromRight.setDuration(400);
        slideInFromRight.setAnimationListener(this);

        slideOutToLeft = new TranslateAnimation(0, -screenWidth, 0, 0);
        slideOutToLeft.setDuration(400);
        slideOutToLeft.setAnimationListener(this);

        slideInFromLeft = new TranslateAnimation(-screenWidth, 0, 0, 0);
        slideInFromLeft.setDuration(400);
        slideInFromLeft.setAnimationListener(this);

        slideOutToRight = new TranslateAnimation(0, screenWidth, 0, 0);
        slideOutToRight.setDuration(400);
        slideOutToRight.setAnimationListener(this);

        gestureDetector = new GestureDetector(context, this);

        // Must run before refreshGrids so the grids are built from the first day of the month and
        // month and year match displayCalendar.
        resetToCurrentMonth();

        setOrientation(HORIZONTAL);
        container = new LinearLayout(this.context);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(layoutParams);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setOrientation(VERTICAL);
        this.addView(container);

        addWeekdayHeader();

        viewFlipper = new ViewFlipper(context);
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 66);
        container.addView(viewFlipper, params);

        refreshGrids();
    }

    private void addWeekdayHeader() {
        GridView header = new GridView(context);
        header.setLayoutParams(
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setNumColumns(7);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setVerticalSpacing(1);
        header.setHorizontalSpacing(1);
        // The same padding formula as CalendarGridView, so the header columns line up with the day
        // columns.
        int singleWidth = screenWidth / 7;
        int remain = screenWidth - singleWidth * 7;
        int leftPadding = remain / 2;
        header.setPadding(leftPadding, 5, 0, 0);
        WeekHeaderAdapter headerAdapter = new WeekHeaderAdapter(context);
        header.setAdapter(headerAdapter);
        container.addView(header);
    }


    /**
     * Works on copies of displayCalendar, so shifting the previous and next months leaves it
     * unchanged. Children go in the order current, next, previous: showNext from the current grid
     * shows the next month, and showPrevious wraps round to the last child, the previous month.
     */
    private void refreshGrids() {
        Calendar prevCalendar = Calendar.getInstance();
        Calendar currentCalendar = Calendar.getInstance();
        Calendar nextCalendar = Calendar.getInstance();
        prevCalendar.setTime(displayCalendar.getTime());
        currentCalendar.setTime(displayCalendar.getTime());
        nextCalendar.setTime(displayCalendar.getTime());

        GridView prevGrid = new CalendarGridView(context);
        prevCalendar.add(Calendar.MONTH, -1);
        prevAdapter = new CalendarAdapter(context, prevCalendar, markedDates);
        prevGrid.setAdapter(prevAdapter);
        prevGrid.setId(55);

        currentGrid = new CalendarGridView(context);
        currentAdapter = new CalendarAdapter(context, currentCalendar, markedDates);
        currentGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        currentGrid.setAdapter(currentAdapter);
        currentGrid.setId(55);

        GridView nextGrid = new CalendarGridView(context);
        nextCalendar.add(Calendar.MONTH, 1);
        nextAdapter = new CalendarAdapter(context, nextCalendar, markedDates);
        nextGrid.setAdapter(nextAdapter);
        nextGrid.setId(55);

        // Every grid passes its touches to gestureDetector through onTouch, so swipes and taps
        // work on whichever grid is shown.
        currentGrid.setOnTouchListener(this);
        prevGrid.setOnTouchListener(this);
        nextGrid.setOnTouchListener(this);

        if (viewFlipper.getChildCount() != 0) {
            // After removeAllViews the flipper starts again from its first child, so the rebuilt
            // current month is the one shown.
            viewFlipper.removeAllViews();
        }

        viewFlipper.addView(currentGrid);
        viewFlipper.addView(nextGrid);
        viewFlipper.addView(prevGrid);
    }

    private void moveToPreviousMonth() {
        month--;

        // Example: January is month 0, so stepping back gives -1, which wraps to 11 with year
        // reduced by one.
        if (month == -1) {
            month = 11;
            year--;
        }

        // The day is set to 1 before the month, so a day such as the 31st cannot roll over into
        // the following month when moving to a shorter one.
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        displayCalendar.set(Calendar.MONTH, month);
        displayCalendar.set(Calendar.YEAR, year);
        // The listener is called unconditionally, so setChangeListener must be called before the
        // first swipe.
        changeListener.OnCalendarChanged(getDateStr());
    }

    private void moveToNextMonth() {
        month++;

        if (month == 12) {
            month = 0;
            year++;
        }

        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        displayCalendar.set(Calendar.MONTH, month);
        displayCalendar.set(Calendar.YEAR, year);
        changeListener.OnCalendarChanged(getDateStr());
    }

    /**
     * Moves displayCalendar to the first of its month and copies its month and year into the
     * fields the swipe handlers change.
     */
    private void resetToCurrentMonth() {
        displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        month = displayCalendar.get(Calendar.MONTH);
        year = displayCalendar.get(Calendar.YEAR);
    }

    /**
     * Replaces the shared list's contents and redraws all three grids; the next refreshGrids also
     * builds its adapters from this list.
     */
    public void setMarkDates(List<AttendanceDetailBean.DetailEntity> dates) {
        markedDates.clear();
        markedDates.addAll(dates);
        currentAdapter.notifyDataSetChanged();
        prevAdapter.notifyDataSetChanged();
        nextAdapter.notifyDataSetChanged();
    }

    public interface OnCalendarChangedListener {
        public void OnCalendarChanged(String dateStr);
    }

    public interface OnCalendarItemClickListener {
        public void onCalendarItemClick(LinearLayout view, Date clickedDate);
    }

    public void setOnCalendarViewListener(OnCalendarItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false leaves the down event to the grid, so its own touch handling still runs
        // beside the gesture detector.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A drag with more than 250 px of vertical movement is not treated as a month swipe.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }
            // A leftward fling of more than 120 px at more than 200 px/s moves to the next month;
            // the mirrored rightward fling moves to the previous month.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                // Equal means the month from construction is shown, so the swipe only shows a
                // toast and changes nothing. Example: created in month index 4, a forward swipe is
                // refused while month 4 is displayed.
                if (!currentYearMonth.equals(year + "" + month)) {
                    viewFlipper.setInAnimation(slideInFromRight);
                    viewFlipper.setOutAnimation(slideOutToLeft);
                    // The flipper animates first; the month move after it changes displayCalendar,
                    // which the rebuild at animation end reads.
                    viewFlipper.showNext();
                    moveToNextMonth();
                } else {
                    ToastUtil.showToast("无法查询当前月以后的考勤信息！");
                    return false;
                }
                return true;
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                viewFlipper.setInAnimation(slideInFromLeft);
                viewFlipper.setOutAnimation(slideOutToRight);
                viewFlipper.showPrevious();
                moveToPreviousMonth();
                return true;
            }
        } catch (Exception e) {
            // Any exception, including one from the change listener, is logged and the fling is
            // reported as not handled.
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Tap coordinates are relative to the grid; outside any cell pointToPosition gives -1, for
        // which no cell is found.
        int position = currentGrid.pointToPosition((int) e.getX(), (int) e.getY());
        // Day cells are found by the id position plus 0xFF0000, so the adapter must give its cells
        // that id; a cell without a Date tag is ignored.
        LinearLayout dayCell = currentGrid.findViewById(position + 0xFF0000);
        if (dayCell == null || dayCell.getTag() == null) {
            return false;
        }
        Date clickedDate = (Date) dayCell.getTag();
        selectedCalendar.setTime(clickedDate);
        // All three adapters redraw after the selected date changes.
        currentAdapter.notifyDataSetChanged();
        prevAdapter.notifyDataSetChanged();
        nextAdapter.notifyDataSetChanged();
        if (itemClickListener != null) {
            itemClickListener.onCalendarItemClick(dayCell, clickedDate);
        }
        // Returns false even after the tap has been handled.
        return false;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Rebuilds the three grids around the month the swipe moved to.
        this.refreshGrids();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}
}
