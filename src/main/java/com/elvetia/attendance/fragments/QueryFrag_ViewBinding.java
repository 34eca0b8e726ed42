/*
 * Binds QueryFrag's nine view fields to views in its layout, including the calendar view under id
 * calendar. unbind clears them again and may run only once.
 */
package com.elvetia.attendance.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvetia.attendance.R;
import com.elvetia.attendance.view.calendar.CalendarView;

public class QueryFrag_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private QueryFrag target;

  public QueryFrag_ViewBinding(QueryFrag target, View source) {
    this.target = target;

    target.fragment_query_iv_bg = Utils.findRequiredViewAsType(source, R.id.fragment_query_iv_bg, "field 'fragment_query_iv_bg'", ImageView.class);
    // The id and the field name differ here. The quoted text names the field calendarView in the
    // error raised if the view is missing or is not a CalendarView.
    target.calendarView = Utils.findRequiredViewAsType(source, R.id.calendar, "field 'calendarView'", CalendarView.class);
    target.fragment_query_tv_days = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_days, "field 'fragment_query_tv_days'", TextView.class);
    target.fragment_query_tv_off_work_status = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_off_work_status, "field 'fragment_query_tv_off_work_status'", TextView.class);
    target.fragment_query_tv_start_work_status = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_start_work_status, "field 'fragment_query_tv_start_work_status'", TextView.class);
    target.fragment_query_tv_start_work_time = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_start_work_time, "field 'fragment_query_tv_start_work_time'", TextView.class);
    target.fragment_query_tv_off_work_time = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_off_work_time, "field 'fragment_query_tv_off_work_time'", TextView.class);
    target.fragment_query_tv_date = Utils.findRequiredViewAsType(source, R.id.fragment_query_tv_date, "field 'fragment_query_tv_date'", TextView.class);
    target.fragment_query_gif = Utils.findRequiredViewAsType(source, R.id.fragment_query_gif, "field 'fragment_query_gif'", ImageView.class);
  }

  @Override
  public void unbind() {
    QueryFrag target = this.target;
    // A second call throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the fragment's references to its views once the bindings are
    // released.
    target.fragment_query_iv_bg = null;
    target.calendarView = null;
    target.fragment_query_tv_days = null;
    target.fragment_query_tv_off_work_status = null;
    target.fragment_query_tv_start_work_status = null;
    target.fragment_query_tv_start_work_time = null;
    target.fragment_query_tv_off_work_time = null;
    target.fragment_query_tv_date = null;
    target.fragment_query_gif = null;
  }
}
