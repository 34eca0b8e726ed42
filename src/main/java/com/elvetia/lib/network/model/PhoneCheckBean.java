/*
 * Response model returned by PhoneCheckApi, adding phone, name, company, depart and avatar strings
 * and is_regist and is_tourist flags to the inherited fields.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;

public class PhoneCheckBean extends BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public String phone;
  public String name;
  public String company;
  public String depart;
  public String avatar;
  public boolean is_regist;
  public boolean is_tourist;
}
