/*
 * Sets up the app at startup. init stores the head image path under the app's files directory and
 * installs this singleton as the default handler for uncaught exceptions. It keeps the handler it
 * replaces, so each crash is first saved as a stack-trace file and then passed on.
 */
package com.elvetia.attendance.app;

import com.elvetia.attendance.util.AppPaths;
import com.elvetia.attendance.util.FileUtil;
import com.elvetia.attendance.util.StorageUtils;
import com.elvetia.lib.util.Logger;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 应用启动初始化：头像路径，以及把未捕获异常写入崩溃日志后交给原来的处理器.
 */
public class AppInitializer implements Thread.UncaughtExceptionHandler {

    private static final AppInitializer instance = new AppInitializer();
    private Thread.UncaughtExceptionHandler previousHandler;

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init() {
        AppPaths.headImagePath = new File(AttendanceApp.getInstance().getFilesDir(), "head.jpg").getPath();
        // Skipping when this object is already installed keeps a repeated init from storing it as
        // its own previous handler, which would make uncaughtException call itself without end.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date()) + ".log";
        // The file name is appended to the directory string with no separator added.
        FileUtil.writeBytes(StorageUtils.getCrashLogDir() + name, writer.toString().getBytes());
        Logger.error("uncaughtException:" + ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
