/*
 * Converts between bitmaps and bytes: decoding from an app resource or a byte array, and encoding
 * to a Base64 JPEG string.
 */
package com.elvetia.attendance.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.elvetia.attendance.app.AttendanceApp;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    public static Bitmap decodeResource(int resId) {
        return BitmapFactory.decodeResource(AttendanceApp.getInstance().getResources(), resId);
    }

    public static Bitmap toBitmap(byte[] bytes) {
        // Returns null for bytes that are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the least lossy JPEG setting, but any alpha is dropped; Base64.DEFAULT
        // also breaks the output into lines.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
