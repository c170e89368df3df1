/*
 * Writes debug messages to Logcat, to an appended log file under the storage path from SdUtils, or
 * to both, chosen per call by a mode value. The file stream is opened once and shared through a
 * static field. On that first open the app version name is read for the line prefix, and a file
 * over the size limit is moved aside as a single backup. getDebugFile and getLastDebugFile return
 * the current and backup files, or null when the directory or file does not exist.
 */
package com.quavovik.minipay.lib.communication.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

public class DebugUtils {
    static final String APPTAG = "boc-";

    static FileOutputStream mFileOutputStream;
    private static final String LOG_PATH = "/boc/tmp";
    private static final String LOG_FILENAME = "debug.log";
    /**
     * This is a size limit in kilobytes: a log over 1000 * 1024 = 1,024,000 bytes is rotated when
     * the stream is next first opened.
     */
    private static final int LOG_MAX_SIZE_K = 1000;

    public static final int MODE_NONE = 0;
    public static final int MODE_LOGCAT = 1;
    public static final int MODE_FILE = 2;
    public static final int MODE_ALL = 3;

    static FileOutputStream mDebugFileOutputStreamInstance = null;
    static String versionName = "";


    public static File getDebugFile(Context ctx) {
        File f = null;
        String logpath = SdUtils.getStorgePath(ctx) + LOG_PATH;
        File p = new File(logpath);
        if (p.exists()) {
            p = new File(logpath + "/" + LOG_FILENAME);
            if (p.exists()) {
                f = p;
            }
        }

        return f;
    }

    /**
     * Synchronized so that concurrent first calls open only one stream; if the open fails, the
     * field stays null, null is returned, and the next call tries again.
     */
    public static synchronized FileOutputStream getFileOutputStreamInstance(Context ctx) {
        if (mDebugFileOutputStreamInstance == null) {
            versionName = getVersion(ctx);
            String logpath = SdUtils.getStorgePath(ctx) + LOG_PATH;
            File p = new File(logpath);
            if (!p.exists()) {
                try {
                    p.mkdirs();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            p = new File(logpath + "/" + LOG_FILENAME);
            if (p.exists() && (p.length() > (LOG_MAX_SIZE_K * 1024))) {
                String logbackpath = logpath + "/" + LOG_FILENAME + ".bak";
                File b = new File(logbackpath);
                // Only one backup is kept: an older .bak is deleted before the current log takes
                // its name.
                if (b.exists()) {
                    b.delete();
                }
                p.renameTo(b);
            }

            try {
                // Opened in append mode, so lines build up across runs until the size check above
                // moves the file aside.
                mDebugFileOutputStreamInstance = new FileOutputStream(logpath + "/" + LOG_FILENAME, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return mDebugFileOutputStreamInstance;
    }

    public static File getLastDebugFile(Context ctx) {
        File f = null;
        String logpath = SdUtils.getStorgePath(ctx) + LOG_PATH;
        File p = new File(logpath);
        if (p.exists()) {
            p = new File(logpath + "/" + LOG_FILENAME + ".bak");
            if (p.exists()) {
                f = p;
            }
        }

        return f;
    }

    /**
     * Returns an empty string when the package info cannot be read.
     */
    public static String getVersion(Context ctx) {
        String v = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            v = info.versionName;
        } catch (Exception e) {
        }

        return v;
    }

    public static void output(Context ctx, int mode, String tag, String message) {
        FileOutputStream fo;
        Calendar c;
        String m;

        switch (mode) {
            case MODE_NONE:
                break;
            case MODE_LOGCAT:
                Log.i(APPTAG + tag, message);
                break;
            default:
                // every mode other than none and logcat writes to the log file
                if (ctx != null) {
                    fo = getFileOutputStreamInstance(ctx);
                    c = Calendar.getInstance();
                    // Calendar.MONTH counts from zero, hence the + 1; the prefix uses the version
                    // name cached when the stream was first opened.
                    m = String.format("%s %02d-%02d %02d:%02d:%02d", versionName, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
                    m += "<" + Thread.currentThread().getId() + ">" + "<" + tag + ">" + ": " + message + "\r\n";

                    if (mode == MODE_LOGCAT || mode == MODE_ALL) {
                        Log.i(APPTAG + tag, message);
                        if (mode == MODE_LOGCAT) break;
                    }

                    // A null stream from a failed open drops the file line silently.
                    if (fo != null) {
                        FileUtils.saveFile(fo, m.getBytes());
                    }
                }
                break;
        }
    }
}
