/*
 * Colors the activity's status bar from Lollipop on. It switches between a chosen color and the
 * color the window had at construction, depending on whether tint is enabled. On older versions
 * the calls only store values.
 */
package com.elvetia.attendance.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    private final Window window;
    private final int defaultColor;
    private int color;
    private boolean enabled;

    public StatusBarHelper(Activity activity) {
        window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            defaultColor = window.getStatusBarColor();
        } else {
            defaultColor = 0;
        }
        color = defaultColor;
    }

    public void setTintEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    public void setTintColor(int colorRes) {
        // Takes a color resource id, which AppUtils.getColor resolves; it does not take a color
        // value.
        color = AppUtils.getColor(colorRes);
        apply();
    }

    private void apply() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(enabled ? color : defaultColor);
        }
    }
}
