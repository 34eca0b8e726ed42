/*
 * Supplies the seven weekday labels, Sunday first, for the header row above the calendar grid. The
 * order matches the column order of CalendarAdapter's grid.
 */
package com.elvetia.attendance.view.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvetia.attendance.R;
import com.elvetia.attendance.util.AppUtils;

class WeekHeaderAdapter extends BaseAdapter {


    /**
     * The order must match CalendarAdapter, whose grid starts on Sunday.
     */
    private final String[] weekDays = new String[]{"日", "一", "二", "三", "四", "五", "六"};
    private Context context;

    public WeekHeaderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return weekDays.length;
    }

    @Override
    public Object getItem(int i) {
        return weekDays[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Builds a new TextView on every call; the recycled view argument is not used.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        tv.setPadding(0, 0, 0, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        tv.setGravity(Gravity.CENTER);
        tv.setFocusable(false);
        // Sunday and Saturday headers use the same grey as the weekend cells in CalendarAdapter.
        if (i == 6 || i == 0) {
            tv.setTextColor(AppUtils.getColor(R.color.cl_ffc0C0C0));
        } else {
            tv.setTextColor(Color.BLACK);
        }
        tv.setText((String) getItem(i));
        return tv;
    }
}
