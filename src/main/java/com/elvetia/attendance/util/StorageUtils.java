/*
 * Builds app-specific directories under the external storage root when it is mounted, otherwise
 * under the app's data directory, creating each one on demand. getImageCacheDir and getCrashLogDir
 * both go through getAppDir, which names the folder after the third dot-separated segment of this
 * class's package string.
 */
package com.elvetia.attendance.util;

import android.os.Environment;

import com.elvetia.attendance.app.AttendanceApp;
import com.elvetia.lib.util.Logger;

import java.io.File;

public class StorageUtils {

    private static String getPackageSegment() {
        // Package.toString() starts with "package ", so "package com.elvetia.attendance.util"
        // splits into ["package com", "elvetia", "attendance", "util"], and index 2 is
        // "attendance".
        String[] array = StorageUtils.class.getPackage().toString().split("[.]");
        return array[2];
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            result = true;
        }
        return result;
    }

    private static String getBaseDir() {
        String result;
        // Uses the external storage root when it is mounted, otherwise the app's data directory.
        if (isExternalStorageMounted()) {
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            result = externalStorageDirectory.getPath();
        } else {
            result = AttendanceApp.getInstance().getApplicationInfo().dataDir;
        }
        return result;
    }

    private static String getAppDir() {
        String packageSegment = getPackageSegment();
        String baseDir = getBaseDir();
        String appDir = baseDir + "/" + packageSegment;
        File dir = new File(appDir);
        // The result of mkdirs is only logged; the path is returned even if creation failed.
        if (!dir.exists()) {
            boolean createDirResult = dir.mkdirs();
            Logger.debug("createDirResult:" + createDirResult);
        }
        return appDir;
    }

    public static String getImageCacheDir() {
        // Ends with a slash so callers can append file names directly.
        String result = getAppDir() + "/imagecache/";
        File dir = new File(result);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return result;
    }

    public static String getCrashLogDir() {
        String result = getAppDir() + "/crashlog/";
        File dir = new File(result);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return result;
    }
}
