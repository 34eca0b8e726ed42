/*
 * Drives the clock-in screen: a date and time display that ticks every second, today's start and
 * end punch summary, and a polling loop that decides whether the one-key punch button is enabled.
 * checkAttendanceRange is the hub. It requests today's detail, then, after the first pass, sends
 * the current coordinates for a range check. Every outcome ends in updateAttendanceState, which
 * schedules the next check 60 s or 5 s later on the shared static handler. isVisible and the
 * static isRequesting gate the loop; setUserVisibleHint(true) restarts it, and onPause cancels the
 * requests and the pending check.
 */
package com.elvetia.attendance.fragments;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.act.ComplexVerifyAct;
import com.elvetia.attendance.act.HomeAct;
import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DebugFlags;
import com.elvetia.attendance.util.FormatUtils;
import com.elvetia.attendance.util.IntentUtils;
import com.elvetia.attendance.util.LocationHelper;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.lib.Elvetia;
import com.elvetia.lib.network.ResponseCallback;
import com.elvetia.lib.network.ResponseObserver;
import com.elvetia.lib.network.model.AttendanceDetailBean;
import com.elvetia.lib.network.model.BaseResponseBean;
import com.elvetia.lib.util.Logger;

import java.util.Calendar;
import java.util.Date;

import rx.Subscription;

public class AttendanceFrag extends BaseFragment
{
    @BindView(R.id.fragment_attendance_btn_attendance_one_key)
    Button fragment_attendance_btn_attendance_one_key;
    @BindView(R.id.fragment_attendance_tv_start_work_status)
    TextView fragment_attendance_tv_start_work_status;
    @BindView(R.id.fragment_attendance_tv_off_work_status)
    TextView fragment_attendance_tv_off_work_status;
    @BindView(R.id.fragment_attendance_tv_start_work)
    TextView fragment_attendance_tv_start_work;
    @BindView(R.id.fragment_attendance_tv_off_work)
    TextView fragment_attendance_tv_off_work;
    @BindView(R.id.fragment_attendance_tv_status)
    TextView fragment_attendance_tv_status;
    @BindView(R.id.fragment_attendance_tv_detail_location)
    TextView fragment_attendance_tv_detail_location;
    @BindView(R.id.fragment_attendance_tv_date)
    TextView fragment_attendance_tv_date;
    @BindView(R.id.fragment_attendance_tv_time)
    TextView fragment_attendance_tv_time;
    /**
     * Both are read from preferences in initViews. phone identifies the user in every request and
     * in the analytics event; userName is passed to the verify screen.
     */
    private String userName;
    private String phone;
    /**
     * Held so onPause can cancel the in-flight range check and detail request.
     */
    private Subscription locationSubscription;
    private Subscription detailSubscription;
    private ScaleAnimation clickAnimation;

    /**
     * Static, so it outlives fragment instances for the life of the process. Only the very first
     * check skips the location request and just schedules a retry.
     */
    private static boolean isFirstCheck = true;
    /**
     * Gate for checkAttendanceRange. It is set true in initViews and on becoming visible, and
     * false in onPause and releaseHandler.
     */
    private boolean isVisible;
    /**
     * Static flag, set while a range check is outstanding, so a recheck that fires meanwhile
     * returns early; both range-check callbacks clear it.
     */
    private static boolean isRequesting;

    /**
     * Scheduler for checkRunnable. updateAttendanceState empties it and swaps in a new Handler
     * before each post, so at most one check is pending through this reference.
     */
    private static Handler handler = new Handler();
    /**
     * Shared by the punch button and by the OK button of the dialog shown in setUserVisibleHint,
     * so it dispatches on the view id.
     */
    private View.OnClickListener clickListener = view ->
    {
        switch (view.getId())
        {
            case R.id.fragment_attendance_btn_attendance_one_key:
                // Logs an analytics event, plays the short scale pulse, then opens the verify
                // screen with the user name under the extra key "name".
                com.umeng.analytics.MobclickAgent.onEvent(activity, "click_one_key_attendance", AppUtils.createSignedParams("点击一键打卡", phone));
                fragment_attendance_btn_attendance_one_key.startAnimation(clickAnimation);
                IntentUtils.startActivityWithExtra(activity, "name", userName, ComplexVerifyAct.class, false);
                break;
            // The dialog's OK button closes the dialog through a cast to HomeAct, so this fragment
            // must be hosted by HomeAct.
            case R.id.layout_dialog_attendance_ok_tv_ok:
                ((HomeAct) activity).dismissOkDialog();
                break;
        }
    };

    private Runnable checkRunnable = this::checkAttendanceRange;
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Message 6 is the clock tick. Each one redraws the date and time and queues the next
            // one a second later, so the single message started in initViews keeps ticking until
            // onDestroy removes it.
            if (msg.what == 6)
            {
                refreshDateTime();
                sendEmptyMessageDelayed(6, 1000);
            }
        }
    };
    private ResponseObserver<AttendanceDetailBean> detailCallback = new ResponseObserver<>(new ResponseCallback<AttendanceDetailBean>()
    {
        @Override
        public void onSuccess(AttendanceDetailBean response)
        {
            // Only the first entry is shown, since the request covers a single day.
            showAttendanceDetail(response.detail.get(0));
        }

        @Override
        public void onFailure(Throwable e)
        {
            // On failure both badges hide and both times read as not punched.
            resetDetailViews();
        }
    });
    private ResponseObserver<BaseResponseBean> locationCallback = new ResponseObserver<>(new ResponseCallback<BaseResponseBean>()
    {

        @Override
        public void onFailure(Throwable e)
        {
            // isRequesting is cleared before updateAttendanceState so the rescheduled check can
            // run. A failure disables the button and retries in 5 s.
            isRequesting = false;
            updateAttendanceState(false);
        }

        @Override
        public void onSuccess(BaseResponseBean bean)
        {

            isRequesting = false;
            // The server message is shown as-is. Code "0" means the position is in range: the
            // button is enabled and the next check comes in 60 s. Any other code disables the
            // button and retries in 5 s.
            fragment_attendance_tv_status.setText(bean.msg);
            if ("0".equals(bean.code))
            {
                updateAttendanceState(true);
            }
            else
            {
                updateAttendanceState(false);
            }
        }
    });

    private void showAttendanceDetail(AttendanceDetailBean.DetailEntity data)
    {
        // On a non-working day both badges hide. Otherwise the start badge shows only for status
        // 迟到 (late) and the end badge only for 早退 (left early).
        if (!data.is_working)
        {
            fragment_attendance_tv_start_work_status.setVisibility(View.INVISIBLE);
            fragment_attendance_tv_off_work_status.setVisibility(View.INVISIBLE);
        }
        else
        {
            if ("迟到".equals(data.first.status))
            {
                fragment_attendance_tv_start_work_status.setVisibility(View.VISIBLE);
            }
            else
            {
                fragment_attendance_tv_start_work_status.setVisibility(View.INVISIBLE);
            }
            if ("早退".equals(data.last.status))
            {
                fragment_attendance_tv_off_work_status.setVisibility(View.VISIBLE);
            }
            else
            {

                fragment_attendance_tv_off_work_status.setVisibility(View.INVISIBLE);
            }
        }

        // An empty time is shown as the not-punched text inside the same template.
        if (TextUtils.isEmpty(data.first.time))
            fragment_attendance_tv_start_work.setText(FormatUtils.format(getString(R.string.attendance_start_work), getString(R.string.un_attendance)));
        else
            fragment_attendance_tv_start_work.setText(FormatUtils.format(getString(R.string.attendance_start_work), data.first.time));

        if (TextUtils.isEmpty(data.last.time))
            fragment_attendance_tv_off_work.setText(FormatUtils.format(getString(R.string.attendance_off_work), getString(R.string.un_attendance)));
        else
            fragment_attendance_tv_off_work.setText(FormatUtils.format(getString(R.string.attendance_off_work), data.last.time));
    }

    private void resetDetailViews()
    {
        Logger.debug("setAttendanceDetailFiled");
        fragment_attendance_tv_start_work_status.setVisibility(View.INVISIBLE);
        fragment_attendance_tv_off_work_status.setVisibility(View.INVISIBLE);
        fragment_attendance_tv_start_work.setText(FormatUtils.format(getString(R.string.attendance_start_work), getString(R.string.un_attendance)));
        fragment_attendance_tv_off_work.setText(FormatUtils.format(getString(R.string.attendance_off_work), getString(R.string.un_attendance)));
    }

    /**
     * 检查当前是否可以打卡
     */
    private void checkAttendanceRange()
    {
        Logger.debug(" checkAttendanceRange");
        // This early return schedules nothing. While a range check is in flight, its callback
        // reschedules; a hidden fragment restarts the loop through setUserVisibleHint(true).
        if (isRequesting || !isVisible)
        {
            fragment_attendance_tv_detail_location.setText("");
            return;
        }
        else
        {
            if (DebugFlags.isNetworkAvailable())
            {
                //获取今日考勤详情
                requestAttendanceDetail();
                // On the first pass in the process the location request is skipped: the flag is
                // cleared and a 5 s retry is scheduled, so the range check starts on the next run.
                if (!isFirstCheck)
                {
                    // Without a location fix no request is sent, and the error path retries in 5
                    // s.
                    if (LocationHelper.getInstance().hasLocation())
                    {
                        requestLocationCheck();
                    }
                    else
                    {
                        showLocationError();
                    }
                }
                else
                {
                    isFirstCheck = false;
                    updateAttendanceState(false);
                }
            }
            else
            {
                showNetworkError();
            }
        }
    }

    /**
     * 校验当前位置是否在考勤范围内
     **/
    private void requestLocationCheck()
    {
        Logger.debug(" postCheckRequest() ");
        fragment_attendance_tv_detail_location.setText(LocationHelper.getAddress());
        // Set before sending, so overlapping checks bail out until a callback clears it.
        isRequesting = true;
        // Coordinates are sent as decimal strings, made by concatenating with an empty string,
        // with longitude before latitude.
        locationSubscription = Elvetia.attendanceLocationCheck(phone, LocationHelper.getInstance().getLongitude() + "", LocationHelper.getInstance().getLatitude() + "", locationCallback);
    }

    /**
     * 获取考勤详情
     */
    private void requestAttendanceDetail()
    {
        Logger.debug(" postAttendanceDetailRequest() ");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.MONTH is zero-based, hence the +1. Fields are not zero-padded, so March 5 gives
        // year-3-5. The same string is sent as start and end, asking for today only.
        String now = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
        detailSubscription = Elvetia.attendanceDetail(phone, now, now, detailCallback);
    }

    private void showNetworkError()
    {
        Logger.debug(" noWIFI() ");
        fragment_attendance_tv_status.setText(getString(R.string.un_network));
        fragment_attendance_tv_detail_location.setText("");
        updateAttendanceState(false);
    }

    private void showLocationError()
    {
        Logger.debug(" locationFailed() ");
        fragment_attendance_tv_status.setText(getString(R.string.location_failed));
        fragment_attendance_tv_detail_location.setText("");
        updateAttendanceState(false);
    }

    /**
     * Applies the check result to the button and status icon, then schedules the next check: after
     * 60000 ms (one minute) when enabled, after 5000 ms (5 s) when disabled.
     */
    private void updateAttendanceState(boolean isAttendanceAvailable)
    {
        //校验结果决定下次检查的间隔
        handler.removeCallbacksAndMessages(null);
        handler = new Handler();
        if (isAttendanceAvailable)
        {
            fragment_attendance_tv_status.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(R.drawable.attendance_right), null, null, null);
            fragment_attendance_btn_attendance_one_key.setClickable(true);
            fragment_attendance_btn_attendance_one_key.setBackgroundResource(R.drawable.attendance_bg);
            handler.postDelayed(checkRunnable, 60000L);
        }
        else
        {
            // The wrong icon is skipped only while isFirstCheck is still true. That happens when
            // the very first check finds no network, because the first-pass path clears the flag
            // before calling here.
            if (!isFirstCheck)
                fragment_attendance_tv_status.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(R.drawable.attendance_wrong), null, null, null);
            fragment_attendance_btn_attendance_one_key.setClickable(false);
            fragment_attendance_btn_attendance_one_key.setBackgroundResource(R.drawable.rounded_gray_line_ring_shape);
            handler.postDelayed(checkRunnable, 5000L);
        }
    }

    @Override
    protected void initViews()
    {
        super.initViews();
        userName = PreferenceHelper.getInstance().getString("name");
        phone = PreferenceHelper.getInstance().getString("phone");
        fragment_attendance_btn_attendance_one_key.setOnClickListener(clickListener);
        // Marked visible so the first check from setUserVisibleHint can run. The clock is drawn at
        // once, then ticks every second.
        isVisible = true;
        refreshDateTime();
        refreshHandler.sendEmptyMessageDelayed(6, 1000);

        // Grows the button from 1.0 to 1.2 about its centre over 100 ms; with fill-after off, it
        // snaps back to normal size.
        clickAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        clickAnimation.setDuration(100);
        clickAnimation.setRepeatMode(Animation.RESTART);
        clickAnimation.setFillAfter(false);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug(" setUserVisibleHint:" + isVisibleToUser);

        // Until the first check has run, the status shows the locating text and the address is
        // blank.
        if (isFirstCheck)
        {
            fragment_attendance_tv_status.setText(getString(R.string.location_init));
            fragment_attendance_tv_detail_location.setText("");
        }

        if (isVisibleToUser)
        {
            com.umeng.analytics.MobclickAgent.onPageStart(getClass().getSimpleName());
            isVisible = true;
            // One-shot flag: clearing it makes the dialog appear once per setAttendanceOkPending(true). The
            // display time is saved first.
            if (AttendanceApp.getInstance().isAttendanceOkPending())
            {
                PreferenceHelper.getInstance().putString("attendanceTime", new Date().toString());
                AttendanceApp.getInstance().setAttendanceOkPending(false);
                ((HomeAct) activity).showOkDialog(activity, getString(R.string.tips_attendance_ok), AttendanceApp.showTime, clickListener);
            }
            // The check runs at once each time the page becomes visible, restarting the polling
            // loop that onPause stopped.
            checkAttendanceRange();
        }
        else
        {
            com.umeng.analytics.MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    /**
     * Marks the fragment hidden and drops the pending check. Unlike onPause it leaves open
     * requests and isRequesting as they are, so their callbacks still post one more check, which
     * then returns early.
     */
    public void releaseHandler()
    {
        Logger.debug("removeHandler");
        isVisible = false;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.debug(" onPause() ");
        // Marks the fragment hidden so a check posted by a late callback returns early. Open
        // requests are cancelled, so no callback will clear isRequesting.
        isVisible = false;
        if (detailSubscription != null && !detailSubscription.isUnsubscribed())
            detailSubscription.unsubscribe();
        if (locationSubscription != null && !locationSubscription.isUnsubscribed())
            locationSubscription.unsubscribe();
        isRequesting = false;
        // Drops the pending recheck; polling resumes only when setUserVisibleHint(true) calls
        // checkAttendanceRange.
        handler.removeCallbacksAndMessages(null);
    }

    private void refreshDateTime()
    {
        // Splitting on the single space in the pattern puts the date at index 0 and the time at
        // index 1. The weekday is appended to the date.
        String dateTime = FormatUtils.formatDate("yyyy年M月d日 HH:mm:ss");
        String[] result = dateTime.split(" ");
        result[0] = result[0] + FormatUtils.getChineseWeekday();
        fragment_attendance_tv_date.setText(result[0]);
        fragment_attendance_tv_time.setText(result[1]);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger.debug(" onDestroy() ");
        // Stops the one-second clock tick; the check handler is emptied in onPause.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected int getLayoutId() { return R.layout.fragment_attendance; }
}
