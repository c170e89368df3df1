package com.draneza.Zyecb.dfu;

import android.app.Activity;
import android.os.Bundle;

/**
 * Target of the DFU notification; it closes itself right away.
 */
public class NotificationActivity extends Activity {

    /**
     * Only used as the DFU notification target; it never shows a screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When it is the task root, no app screen is beneath it, and closing it leaves the app
        // with nothing on screen.
        if (isTaskRoot()) {
        }

        // Always finishes at once.
        finish();
    }
}
