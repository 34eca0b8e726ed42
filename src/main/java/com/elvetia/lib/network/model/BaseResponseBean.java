/*
 * A serializable response base holding public code and msg strings.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;

public class BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public String code;
  public String msg;
}
