package com.draneza.Zyecb.activity;

/**
 * Focuses the configured PIN box, which opens the secure keyboard.
 */
public class SipBoxReadyRunnable implements Runnable {
    private BocDepositNewActivity activity;

    public SipBoxReadyRunnable(BocDepositNewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // activity.sipBox must already be set up when this runs.
        activity.sipBox.requestFocus();
    }
}
