package com.dalradex.alipush;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

/**
 * The app's handler of uncaught exceptions: it logs the exception and then ends the app the
 * way quitting does (AliCloudPushApplication.brokenThisProgram).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();

    private AliCloudPushApplication application = null;

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        return instance;
    }

    public void initCrashHandler(Context context) {
        application = (AliCloudPushApplication) context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), throwable);
        application.brokenThisProgram();
        // a crash of the main thread has ended its loop: run it again, so that the quitting's
        // posted steps (the logout's result, the wait dialog, the end of the process) happen
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Looper.loop();
        }
    }
}
