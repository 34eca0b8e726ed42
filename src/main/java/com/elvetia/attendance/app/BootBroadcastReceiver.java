/*
 * Re-arms the reminder alarm through AppUtils.setAlarm after boot or a media mount, but only when
 * a name is stored and isRemind is true.
 */
package com.elvetia.attendance.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elvetia.attendance.util.AppUtils;
import com.elvetia.attendance.util.PreferenceHelper;
import com.elvetia.lib.util.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("onReceive");
        Logger.debug("getAction" + intent.getAction());
        // AlarmManager alarms are cleared on reboot, so the reminder has to be set again from
        // here.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            if (!TextUtils.isEmpty(PreferenceHelper.getInstance().getString("name"))) {
                // A reminder turned off, including the reset AttendanceApp applies on a version
                // change, leaves the alarm unset.
                boolean isRemind = PreferenceHelper.getInstance().getBoolean("isRemind");
                Logger.debug(" isRemind:" + isRemind);
                if (isRemind) {//提醒
                    AppUtils.setAlarm();
                }
            }
        }
    }
}
