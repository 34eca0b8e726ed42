/*
 * Response model that adds show_time, empty by default, to the inherited code and msg; toString
 * prints all three in the form {code:…,msg:…,showTime:…}.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;

public class AttendanceBean extends BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public String show_time = "";

  @Override
  public String toString() {
    return "{" +
        "code:" + code +
        ",msg:" + msg +
        ",showTime:" + show_time +
        "}";
  }
}
