/*
 * Shows short toasts with the application context, so a toast does not depend on any activity
 * staying alive.
 */
package com.elvetia.attendance.util;

import android.widget.Toast;

import com.elvetia.attendance.app.AttendanceApp;

public class ToastUtil {

    public static void showToast(int resId) {
        showToast(AttendanceApp.getInstance().getString(resId));
    }

    public static void showToast(String text) {
        Toast.makeText(AttendanceApp.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
