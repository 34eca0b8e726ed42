/*
 * Binds AttendanceFrag's nine view fields to views in its inflated layout and releases them again.
 * The constructor looks up each id under source, checks that it exists and has the declared type,
 * and assigns it straight into the fragment's package-visible fields. unbind reverses this, and
 * can run only once.
 */
package com.elvetia.attendance.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvetia.attendance.R;

public class AttendanceFrag_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  private AttendanceFrag target;

  public AttendanceFrag_ViewBinding(AttendanceFrag target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the quoted field if the id is missing or
    // the view has another type, so the layout and the field types must agree.
    target.fragment_attendance_btn_attendance_one_key = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_btn_attendance_one_key, "field 'fragment_attendance_btn_attendance_one_key'", Button.class);
    target.fragment_attendance_tv_start_work_status = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_start_work_status, "field 'fragment_attendance_tv_start_work_status'", TextView.class);
    target.fragment_attendance_tv_off_work_status = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_off_work_status, "field 'fragment_attendance_tv_off_work_status'", TextView.class);
    target.fragment_attendance_tv_start_work = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_start_work, "field 'fragment_attendance_tv_start_work'", TextView.class);
    target.fragment_attendance_tv_off_work = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_off_work, "field 'fragment_attendance_tv_off_work'", TextView.class);
    target.fragment_attendance_tv_status = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_status, "field 'fragment_attendance_tv_status'", TextView.class);
    target.fragment_attendance_tv_detail_location = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_detail_location, "field 'fragment_attendance_tv_detail_location'", TextView.class);
    target.fragment_attendance_tv_date = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_date, "field 'fragment_attendance_tv_date'", TextView.class);
    target.fragment_attendance_tv_time = Utils.findRequiredViewAsType(source, R.id.fragment_attendance_tv_time, "field 'fragment_attendance_tv_time'", TextView.class);
  }

  @Override
  public void unbind() {
    AttendanceFrag target = this.target;
    // A second call throws here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views, so they are not kept past
    // unbind.
    target.fragment_attendance_btn_attendance_one_key = null;
    target.fragment_attendance_tv_start_work_status = null;
    target.fragment_attendance_tv_off_work_status = null;
    target.fragment_attendance_tv_start_work = null;
    target.fragment_attendance_tv_off_work = null;
    target.fragment_attendance_tv_status = null;
    target.fragment_attendance_tv_detail_location = null;
    target.fragment_attendance_tv_date = null;
    target.fragment_attendance_tv_time = null;
  }
}
