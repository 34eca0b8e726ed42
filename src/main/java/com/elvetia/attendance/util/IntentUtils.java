/*
 * Starts activities from a Context, optionally with one Serializable extra or a set of string
 * extras, and optionally finishes the calling activity afterwards.
 */
package com.elvetia.attendance.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.Serializable;

public class IntentUtils {

    public static void startActivity(Context from, Class<?> toClz) {
        Intent intent = new Intent(from, toClz);
        from.startActivity(intent);
    }

    /**
     * When isFinish is true, from must be an Activity or the cast throws ClassCastException; the
     * new activity is started before the caller is finished.
     */
    public static void startActivityFinish(Context from, Class<?> toClz, boolean isFinish) {
        Intent intent = new Intent(from, toClz);
        from.startActivity(intent);
        if (isFinish) {
            ((Activity) from).finish();
        }
    }

    public static void startActivityWithExtra(Context from, String extraName, Serializable param, Class<?> toClz, boolean finish) {
        Intent intent = new Intent();
        intent.setClass(from, toClz);
        intent.putExtra(extraName, param);
        from.startActivity(intent);
        if (finish) {
            ((Activity) from).finish();
        }
    }

    /**
     * Names and values are paired by index, so params must be at least as long as paramNames;
     * pairs with an empty name or null value are skipped, e.g. names {"a", ""} and values {"1",
     * "2"} add only a=1.
     */
    public static void startActivityWithExtras(Context from, String[] paramNames, String[] params, Class<?> toClz, boolean finish) {
        Intent intent = new Intent();
        intent.setClass(from, toClz);
        String name;
        String param;
        for (int i = 0; i < paramNames.length; i++) {
            name = paramNames[i];
            param = params[i];
            if (TextUtils.isEmpty(name) || param == null) {
                continue;
            }
            intent.putExtra(name, param);
        }

        from.startActivity(intent);
        if (finish) {
            ((Activity) from).finish();
        }
    }
}
