package com.lorvatix.mobile.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Log of the SIP keyboard: each line goes to logcat and, once init() named a file, is appended to
 * that file, which starts over when it grows past the given size.
 */
public final class MLog {
    private static final String TAG = "SipKeyboard";
    private static String logFile;
    private static int maxSize;

    public static synchronized void init(String path, int size) {
        logFile = path;
        maxSize = size;
    }

    public static void traceInfo(String message) {
        Log.i(TAG, message);
        write("I " + message);
    }

    public static void traceError(String message) {
        Log.e(TAG, message);
        write("E " + message);
    }

    /**
     * Synchronized like init, so lines from several threads do not interleave.
     */
    private static synchronized void write(String line) {
        if (logFile == null) {
            return;
        }
        File file = new File(logFile);
        try {
            // Appends while the file is under maxSize. Otherwise the file is overwritten and
            // starts over with this line.
            FileWriter writer = new FileWriter(file, file.length() < maxSize);
            writer.write(System.currentTimeMillis() + " " + line + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + logFile + ": " + e.getMessage());
        }
    }
}
