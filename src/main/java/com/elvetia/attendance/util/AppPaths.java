/*
 * Holds app-wide static values: the runtime permissions grouped in one array, and the head image
 * file path, which is null until AppInitializer.init assigns it.
 */
package com.elvetia.attendance.util;

import android.Manifest;

public class AppPaths {

    // 相机(人脸)、录音(声纹)、定位(考勤范围)、存储(崩溃日志)
    public static final String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // 头像文件，由AppInitializer.init()在应用启动时设置
    public static String headImagePath;
}
