/*
 * Monthly attendance calendar: it loads one month of daily records for the stored phone, counts
 * the normal days, marks the calendar and shows the start and end punch for a tapped day. Month
 * changes and each return to visibility go through loadAttendance, which shows a loading overlay
 * and replaces any open request. The callback hides the overlay and keeps the result in
 * attendanceBean, which showDetailForDate searches by date. updateDateTitle must run before
 * loadAttendance because it sets yearMonth.
 */
package com.elvetia.attendance.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.attendance.util.ToastUtil;
import com.elvetia.attendance.view.calendar.CalendarView;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.AttendanceDetailBean;
import com.elvetia.lib.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.Subscription;

public class QueryFrag extends BaseFragment
{
    @BindView(R.id.fragment_query_iv_bg)
    ImageView fragment_query_iv_bg;
    @BindView(R.id.calendar)
    CalendarView calendarView;
    @BindView(R.id.fragment_query_tv_days)
    TextView fragment_query_tv_days;
    @BindView(R.id.fragment_query_tv_off_work_status)
    TextView fragment_query_tv_off_work_status;
    @BindView(R.id.fragment_query_tv_start_work_status)
    TextView fragment_query_tv_start_work_status;
    @BindView(R.id.fragment_query_tv_start_work_time)
    TextView fragment_query_tv_start_work_time;
    @BindView(R.id.fragment_query_tv_off_work_time)
    TextView fragment_query_tv_off_work_time;
    @BindView(R.id.fragment_query_tv_date)
    TextView fragment_query_tv_date;
    @BindView(R.id.fragment_query_gif)
    ImageView fragment_query_gif;

    /**
     * Frame animation shown while loading. It is started in loadAttendance and stopped in both
     * callbacks.
     */
    private AnimationDrawable loadingAnimation;
    private ScaleAnimation scaleAnimation;
    private String phone;
    /**
     * Set by updateDateTitle as YYYY-MM and used to build the request range.
     */
    private String yearMonth;
    private String year;
    private String month;
    /**
     * The latest successful month result. showDetailForDate reads it and flips the is_selected
     * flags on its entries.
     */
    private AttendanceDetailBean attendanceBean;
    private Subscription detailSubscription;
    private ResponseObserver<AttendanceDetailBean> detailCallback = new ResponseObserver<>(new ResponseCallback<AttendanceDetailBean>()
    {
        @Override
        public void onFailure(Throwable e)
        {
            fragment_query_iv_bg.setVisibility(View.GONE);
            fragment_query_gif.setVisibility(View.GONE);
            loadingAnimation.stop();
            ToastUtil.showToast(R.string.tips_network_failed);
            // On failure the count is set to 0 and both statuses read not punched. Calendar marks
            // from an earlier load stay as they were.
            fragment_query_tv_days.setText(FormatUtils.format(getString(R.string.query_attendance_status_normal_days), "0"));
            fragment_query_tv_off_work_status.setText("未打卡");
            fragment_query_tv_start_work_status.setText("未打卡");
        }

        @Override
        public void onSuccess(AttendanceDetailBean bean)
        {

            Logger.debug("onResponse");
            attendanceBean = bean;
            fragment_query_iv_bg.setVisibility(View.GONE);
            fragment_query_gif.setVisibility(View.GONE);
            loadingAnimation.stop();
            // With a null result or a null list only the overlay is hidden; the count and the
            // calendar marks keep their previous values.
            if (attendanceBean != null && attendanceBean.detail != null)
            {
                int normalDays = 0;
                // A day counts only if it is a working day and both its start and end status are
                // 正常 (normal). For example, one normal day, one day with a 迟到 start and one
                // non-working day give 1.
                for (AttendanceDetailBean.DetailEntity entity : attendanceBean.detail)
                    if (entity.is_working && "正常".equals(entity.first.status) && "正常".equals(entity.last.status))
                        normalDays++;
                fragment_query_tv_days.setText(FormatUtils.format(getString(R.string.query_attendance_status_normal_days), normalDays + ""));
                calendarView.setMarkDates(bean.detail);
            }


        }
    });

    @Override
    protected void initViews()
    {
        super.initViews();
        phone = PreferenceHelper.getInstance().getString("phone");
        loadingAnimation = (AnimationDrawable) AppUtils.getDrawable(R.drawable.drawable_icon_anim);
        fragment_query_gif.setImageDrawable(loadingAnimation);
        scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setRepeatMode(Animation.RESTART);
        scaleAnimation.setFillAfter(false);
        // A tap on a day runs onDateSelected; a month change runs onMonthChanged with the new
        // month string.
        calendarView.setOnCalendarViewListener((layout, date) -> onDateSelected(layout, date));
        calendarView.setChangeListener(date -> onMonthChanged(date));

        fragment_query_tv_days.setText(FormatUtils.format(getString(R.string.query_attendance_status_normal_days), "0"));
        // The title is set first, because it fills yearMonth for the request.
        updateDateTitle(calendarView.getDateStr());
        loadAttendance();
    }

    private void onDateSelected(LinearLayout layout, Date date)
    {
        layout.startAnimation(scaleAnimation);
        // Dates are formatted zero-padded as yyyy-MM-dd. showDetailForDate compares them by exact
        // string, so record dates must use this same form to match.
        showDetailForDate(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date));
    }

    private void onMonthChanged(String date)
    {
        updateDateTitle(date);
        loadAttendance();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(" setUserVisibleHint:" + isVisibleToUser);

        if (isVisibleToUser)
        {
            com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
            // Reloads the shown month each time the page becomes visible.
            loadAttendance();
        }
        else
        {
            com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    private void showDetailForDate(String date)
    {
        if (this.attendanceBean != null && this.attendanceBean.detail != null)
        {
            // All flags are cleared first, so at most one entry is selected after a tap. With no
            // match none is selected, and the text views keep what they showed.
            for (AttendanceDetailBean.DetailEntity bean : this.attendanceBean.detail)
                bean.is_selected = false;
            AttendanceDetailBean.DetailEntity detail = null;
            for (AttendanceDetailBean.DetailEntity bean : this.attendanceBean.detail)
                if (bean.date.equals(date))
                {
                    detail = bean;
                    break;
                }
            if (detail != null)
            {
                detail.is_selected = true;
                fragment_query_tv_start_work_time.setText(detail.first.time);
                fragment_query_tv_start_work_status.setText(detail.first.status);
                fragment_query_tv_off_work_time.setText(detail.last.time);
                fragment_query_tv_off_work_status.setText(detail.last.status);
            }
        }
    }

    private void updateDateTitle(String date)
    {
        // Expects at least six characters, the year then a two-digit month. A value beginning
        // YYYYMM gives the title YYYY年MM月 and yearMonth YYYY-MM, keeping the month's leading zero.
        year = date.substring(0, 4);
        month = date.substring(4, 6);
        fragment_query_tv_date.setText(FormatUtils.format("%s年%s月", year, month));
        yearMonth = FormatUtils.format("%s-%s", year, month);
    }

    private void resetStatusViews()
    {
        fragment_query_tv_start_work_status.setText("未打卡");
        fragment_query_tv_off_work_status.setText("未打卡");
        fragment_query_tv_start_work_time.setText("");
        fragment_query_tv_off_work_time.setText("");
    }

    private void loadAttendance()
    {
        // Clears the day detail before the new month loads, so a previously tapped day is not
        // shown against another month.
        resetStatusViews();
        fragment_query_iv_bg.setVisibility(View.VISIBLE);
        fragment_query_gif.setVisibility(View.VISIBLE);
        loadingAnimation.start();
        // Always requests day 01 to day 31, whatever the month's length. It depends on yearMonth
        // having been set by updateDateTitle. An earlier month's open request is dropped.
        if (detailSubscription != null) detailSubscription.unsubscribe();
        detailSubscription = Elvetia.attendanceDetail(phone, yearMonth + "-01", yearMonth + "-31", detailCallback);
    }

    @Override
    public void onDestroy()
    {
        // Cancels the open request before teardown, so no callback is delivered after the fragment
        // is destroyed.
        if (detailSubscription != null) detailSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() { return R.layout.fragment_quary; }
}
