package com.draneza.Zyecb.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 立即升级
 */
public class DfuService extends DfuBaseService {

    /**
     * The Nordic DFU library calls this to choose which activity the progress notification opens.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        // activity opened when the DFU notification is clicked
        return NotificationActivity.class;
    }
}
