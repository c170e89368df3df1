package com.draneza.Zyecb.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;

/**
 * App-wide values and small helpers: the Volley queue the home screen creates, logging, toasts,
 * the installed version and the card number as shown on screen.
 */
public class PARAM {
    private static final String TAG = "Zyecb";

    /**
     * Shared by all screens, and null until the first request creates it.
     */
    public static RequestQueue requestQueue;

    public static void LOG(String msg) {
        Log.d(TAG, msg);
    }

    public static void LOG_E(String msg) {
        Log.e(TAG, msg);
    }

    public static void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int resId, Context context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 when the package cannot be found.
            return 0;
        }
    }

    /**
     * Groups the card number in fours, as printed on the card.
     */
    public static String getCardFormat(String cardNum) {
        if (cardNum == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // "6222021234567890123" gives "6222 0212 3456 7890 123", so the last group may be shorter
        // than four.
        for (int i = 0; i < cardNum.length(); i += 4) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(cardNum, i, Math.min(i + 4, cardNum.length()));
        }
        return sb.toString();
    }
}
