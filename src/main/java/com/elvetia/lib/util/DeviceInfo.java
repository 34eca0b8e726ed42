/*
 * Builds a one-line device label from the brand, model, Android release and SDK version; for
 * example B, M, 13 and 1.0 give "B-M_13_1.0".
 */
package com.elvetia.lib.util;

import android.os.Build;

import com.elvetia.lib.Elvetia;

import java.util.Locale;

public class DeviceInfo {

  /**
   * device brand, model, Android version, SDK version
   */
  public static String getDeviceDescription() {
    return String.format(Locale.getDefault(), "%s-%s_%s_%s", Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, Elvetia.getSDKVersion());
  }
}
