package com.draneza.Zyecb.app;

import android.content.Context;

import com.quavovik.minipay.lib.communication.utility.DebugUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash handler of the app: writes the crash to the debug log, then hands it on to the handler
 * that was there before.
 */
public class AppException implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppException";

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private AppException(Context context) {
        mContext = context;
        // Read at construction, so this handler must be built before it is set as the default.
        // Otherwise it would hand crashes on to itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static AppException getAppExceptionHandler(Context context) {
        // Holds the application context, so the handler keeps no activity alive.
        return new AppException(context.getApplicationContext());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "crash in " + thread.getName() + ": " + trace);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
