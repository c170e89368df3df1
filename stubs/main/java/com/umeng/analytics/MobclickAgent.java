/*
 * Stand-in (stubs/) for the Umeng analytics service: the app reports screen resumes and pauses to it.
 * Nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    /**
     * Records nothing, unlike Umeng.
     */
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
