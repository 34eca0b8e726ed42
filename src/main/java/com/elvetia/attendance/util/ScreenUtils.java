/*
 * Reads display density and pixel sizes from the application's resources once, in the static
 * initializer that runs on first use of the class, so the application instance must already exist
 * by then.
 */
package com.elvetia.attendance.util;

import com.elvetia.attendance.app.AttendanceApp;

public final class ScreenUtils {
    private static float density = -1;
    private static int screenWidth = -1;
    private static int screenHeight = -1;
    private static int dialogWidth = -1;

    static {
        density = AttendanceApp.getInstance().getResources().getDisplayMetrics().density;
        screenWidth = AttendanceApp.getInstance().getResources().getDisplayMetrics().widthPixels;
        screenHeight = AttendanceApp.getInstance().getResources().getDisplayMetrics().heightPixels;

        // Four fifths of the screen width in integer math, e.g. 1080 px gives 864.
        dialogWidth = getScreenWidth() * 4 / 5;
    }

    public static int getDialogWidth() {
        return dialogWidth;
    }


    /**
     * dp to px
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, plus 0.5 gives
        // 28.
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }
}
