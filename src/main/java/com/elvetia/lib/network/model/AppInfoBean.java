/*
 * A response model that adds a version string to the base code and message fields.
 */
package com.elvetia.lib.network.model;

import java.io.Serializable;

public class AppInfoBean extends BaseResponseBean implements Serializable {
  private static final long serialVersionUID = 1L;
  public String version;

  public String getVersion() {
    return version;
  }
}
