/*
 * Static checks on app state: whether a network is connected, whether an account string has the
 * right format, and whether logging is enabled.
 */
package com.elvetia.attendance.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvetia.attendance.app.AttendanceApp;

public class DebugFlags {

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AttendanceApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // 大陆11位手机号
    public static boolean isValidAccount(String account) {
        // The pattern needs exactly 11 digits: a 1, then a digit from 3 to 9, so a string starting
        // with 12 fails.
        return account != null && account.matches("^1[3-9]\\d{9}$");
    }

    public static boolean isDebugEnabled() {
        return AttendanceApp.getInstance().isLogEnabled();
    }
}
