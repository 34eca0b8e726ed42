/*
 * Logs to logcat and, when logFilePath is non-null, appends timestamped lines to one of two files
 * that take turns at a size cap. Each public level method tags the message with the caller's file
 * name and line number. It then hands the message to the matching log* method, which checks the
 * level and writes to both outputs. The level, file path and current-file flag are static and
 * shared by every caller.
 */
package com.elvetia.lib.util;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志输出
 */
public class Logger {

  private static String TAG = "AWLogger";
  /**
   * At Log.VERBOSE every level's check below passes.
   */
  private static int level = Log.VERBOSE; // 控制台日志

  private static String logFilePath;
  private static int maxFileSizeMb = 2; // 写入日志文件最大2M
  private static boolean useSecondFile = false;

  public static void debug(String message) {
    logDebug(TAG + "|" + getCallerLocation(), "----- " + message + " -----");
  }

  public static void info(String message) {
    logInfo(TAG + "|" + getCallerLocation(), "----- " + message + " -----");
  }

  public static void warn(String message) {
    logWarn(TAG + "|" + getCallerLocation(), "----- " + message + " -----");
  }

  public static void error(String message) {
    logError(TAG + "|" + getCallerLocation(), "----- " + message + " -----");
  }

  public static void logDebug(String tag, String msg) {
    // Passes when level is DEBUG or lower, or when logcat allows debug for TAG; that same
    // isLoggable check at DEBUG also opens the info, warn and error methods.
    if (level <= Log.DEBUG || Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(tag, msg);
      appendToFile(tag + "\t" + msg);
    }
  }

  public static void logInfo(String tag, String msg) {
    if (level <= Log.INFO || Log.isLoggable(TAG, Log.DEBUG)) {
      Log.i(tag, msg);
      appendToFile(tag + "\t" + msg);
    }
  }

  public static void logWarn(String tag, String msg) {
    if (level <= Log.WARN || Log.isLoggable(TAG, Log.DEBUG)) {
      Log.w(tag, msg);
      appendToFile(tag + "\t" + msg);
    }
  }

  public static void logError(String tag, String msg) {
    if (level <= Log.ERROR || Log.isLoggable(TAG, Log.DEBUG)) {
      Log.e(tag, msg);
      appendToFile(tag + "\t" + msg);
    }
  }

  private static void appendToFile(String msg) {
    if (logFilePath == null) {
      return; // 未设置日志文件，直接丢弃
    }
    // if file too big, clean, use the other one
    File file = new File(logFilePath + (useSecondFile ? "_1" : ""));
    long len = file.length();
    // The cap is computed in int arithmetic: 2 gives 2,097,152 bytes. A file that does not exist
    // has length 0, so it is written to, not rotated.
    if (len >= maxFileSizeMb * 1024 * 1024) {
      // Switches to the other file and empties it before writing, so the base path and the "_1"
      // path take turns and the older one is lost at each switch.
      useSecondFile = !useSecondFile;
      PrintWriter writer;
      try {
        // Opening a PrintWriter on a path truncates that file or creates it empty.
        writer = new PrintWriter(logFilePath + (useSecondFile ? "_1" : ""));
        writer.print("");
        writer.close();
      } catch (FileNotFoundException e) {
        e.getStackTrace();
        error("Exception:" + e.getMessage());
      }
    }
    // write
    try {
      BufferedWriter out = new BufferedWriter(
        new FileWriter(logFilePath + (useSecondFile ? "_1" : ""), true));
      // The timestamp always uses US digits and 24-hour time, whatever the device locale.
      String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
      out.append(date + "\t" + msg + "\n");
      out.close();
    } catch (IOException e) {
      e.getStackTrace();
      error("Exception:" + e.getMessage());
    }
  }

  private static String getCallerLocation() {
    StackTraceElement[] stackTrace = new Throwable().getStackTrace();
    // Index 2 skips getCallerLocation and the public level method, which names the code that
    // called debug, info, warn or error; calling it from any other depth names the wrong frame.
    // %30s and %5s left-pad to keep tags aligned.
    return String.format("%30s:%5s", stackTrace[2].getFileName(), stackTrace[2].getLineNumber());
  }
}
