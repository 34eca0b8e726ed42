/*
 * Response model returned by AttendanceDetailApi whose detail list holds per-day records with a
 * date, a remark, is_selected and is_working flags, and first and last entries carrying a time and
 * status string. Each nested class is Serializable with its own serialVersionUID.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;
import java.util.List;

public class AttendanceDetailBean extends BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public List<DetailEntity> detail;

  public static class DetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean is_selected;
    public String date;
    public boolean is_working;
    public String remark;
    public Entity first;
    public Entity last;

    public static class Entity implements Serializable {
      private static final long serialVersionUID = 1L;
      public String time;
      public String status;
    }
  }
}
