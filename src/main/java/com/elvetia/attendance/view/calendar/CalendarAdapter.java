/*
 * Lays out a month as a fixed grid of 42 days, six rows of seven, starting on a Sunday before the
 * month's first day. It styles each cell with its day number, lunar date and attendance state. The
 * constructor builds the whole grid once from the given Calendar and records which month the grid
 * shows. getView recycles cell views and hands them to bindView. bindView styles a cell in layers,
 * and later steps override earlier ones: weekend, today, attendance records, selection, then days
 * outside the shown month.
 */
package com.elvetia.attendance.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.DateUtils;
import com.elvetia.lib.network.model.AttendanceDetailBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class CalendarAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Zero-based Calendar.MONTH of grid cell 20; bindView greys out every cell whose month
     * differs.
     */
    private int currentMonth;
    /**
     * The constructor replaces this with the caller's Calendar, so building the grid moves that
     * object to one day past the last cell.
     */
    private Calendar calendar = Calendar.getInstance();//屏幕显示当前月份
    private Calendar today = Calendar.getInstance();//系统当前时间
    private ArrayList<Date> dates;
    /**
     * Attendance records are matched to cells by their "yyyy-MM-dd" date string; when this is
     * null, no marker or selection is drawn.
     */
    private List<AttendanceDetailBean.DetailEntity> details;

    public CalendarAdapter(Context context, Calendar calendar, List<AttendanceDetailBean.DetailEntity> details) {
        this.calendar = calendar;
        this.dates = buildDates();
        this.details = details;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 根据一个时间，返回一个月中的时间list
     * 默认从周日开始
     */
    private ArrayList<Date> buildDates() {
        ArrayList<Date> gridDates = new ArrayList<Date>();
        alignToWeekStart();

        //添加42天显示到calendar中，达到日历盘面的效果
        for (int i = 1; i <= 42; i++) {
            // The grid starts one to seven days before the 1st, so even a 31-day month ends by
            // index 37 and always fits in 42 cells.
            gridDates.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }

        // With the start offset k between 1 and 7, cell 20 falls on day 21 minus k, between day 14
        // and day 20, so it is always inside the shown month.
        Date date = gridDates.get(20);
        Calendar middleDay = Calendar.getInstance();
        middleDay.setTime(date);
        currentMonth = middleDay.get(Calendar.MONTH);

        return gridDates;
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int i) {
        return dates.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (null == view) {
            // Inflated without a parent; the holder is stored as the tag and reused when the grid
            // passes back a recycled view.
            view = inflater.inflate(R.layout.layout_item_calender, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        bindView(i, holder);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * 获取一个月第一天的周起始时间(默认从周日开始)
     */
    private void alignToWeekStart() {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so this counts back to the Monday on or
        // before the 1st; a Sunday gives -1 and is mapped to 6.
        int daysSinceMonday = calendar.get(Calendar.DAY_OF_WEEK) - 2;//获取第一天的周起始时间
        if (daysSinceMonday < 0) {
            daysSinceMonday = 6;
        }
        calendar.add(Calendar.DAY_OF_WEEK, -daysSinceMonday);
        // One more day back lands on a Sunday. Example: a 1st on Wednesday (4) goes back 2 to
        // Monday, then 1, so the grid starts 3 days early; a 1st on Sunday goes back 6 and then 1,
        // so the grid opens with a whole week from the previous month.
        calendar.add(Calendar.DATE, -1);
    }

    private void bindView(int i, ViewHolder holder) {
        Date date = (Date) getItem(i);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The id is the cell index plus a fixed constant, and the container carries the cell's
        // Date as its tag.
        holder.dayContainer.setId(i + 0x00FF0000);
        holder.dayContainer.setTag(date);

        holder.dateLabel.setText(String.valueOf(day));
        //设置阴历
        LunarDate lunarDate = new LunarDate(calendar);
        holder.lunarLabel.setText(lunarDate.toString());
        // Columns 0 and 6 are Sunday and Saturday because the grid starts on a Sunday.
        if (i % 7 == 0 || i % 7 == 6) {
            holder.dateLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
            holder.lunarLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
        } else {
            holder.dateLabel.setTextColor(Color.BLACK);
            holder.lunarLabel.setTextColor(Color.BLACK);
        }

        // Greyed here, but the today styling below overrides this with white text.
        if (DateUtils.isSameDay(date, today.getTime())) {
            holder.dateLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
            holder.lunarLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
        }

        //考勤异常标记
        if (details != null) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            for (AttendanceDetailBean.DetailEntity entity : details) {
                // Every matching record is applied; the marker shows only on a working day whose
                // first or last entry status is not "正常".
                if (dayFormat.format(date).equals(entity.date)) {
                    if (entity.is_working && (!"正常".equals(entity.first.status) || !"正常".equals(entity.last.status))) {
                        holder.statusMarker.setVisibility(View.VISIBLE);
                    } else {
                        holder.statusMarker.setVisibility(View.INVISIBLE);
                    }
                    //默认
                    holder.dayContainer.setBackgroundColor(Color.TRANSPARENT);
                    if (entity.is_selected) {
                        holder.dayContainer.setBackgroundDrawable(AppUtils.getDrawable(R.drawable.selected));
                    }
                }
            }
        }

        //当前天
        if (DateUtils.isSameDayDirect(today.getTime(), date)) {
            holder.dateLabel.setTextColor(Color.WHITE);
            holder.lunarLabel.setTextColor(Color.WHITE);
            holder.statusMarker.setVisibility(View.INVISIBLE);
            holder.dayContainer.setBackgroundDrawable(AppUtils.getDrawable(R.drawable.today));
        }


        // Second pass so a selected day's white text and selected background win over today's
        // styling.
        if (details != null) {
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            for (AttendanceDetailBean.DetailEntity entity : details) {
                if (dayFormat.format(date).equals(entity.date) && entity.is_selected) {
                    holder.dateLabel.setTextColor(Color.WHITE);
                    holder.lunarLabel.setTextColor(Color.WHITE);
                    holder.dayContainer.setBackgroundDrawable(AppUtils.getDrawable(R.drawable.selected));
                }
            }
        }

        // Runs last, so days from neighbouring months stay grey with no background even when they
        // are today or selected.
        if (currentMonth != calendar.get(Calendar.MONTH)) {
            holder.dateLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
            holder.lunarLabel.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
            holder.dayContainer.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder.dayContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Caches the four child views of one cell so a recycled view skips the findViewById lookups.
     */
    private static class ViewHolder {
        private LinearLayout dayContainer;

        private TextView dateLabel;
        private TextView lunarLabel;
        private View statusMarker;

        ViewHolder(View view) {
            dayContainer = view.findViewById(R.id.layout_item_calender_ll);
            dateLabel = view.findViewById(R.id.item_calender_date);
            lunarLabel = view.findViewById(R.id.item_calender_date1);
            statusMarker = view.findViewById(R.id.item_calender_status);
        }
    }
}
