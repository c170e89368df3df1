/*
 * Declares the callback that receives each fully reassembled response frame from
 * MinipayBleManager.
 */
package com.quavovik.minipay.lib.communication.ble;

import com.quavovik.minipay.lib.communication.ble.profile.BleManagerCallbacks;

/**
 *  callbacks for users of MinipayBleManager
 */
public interface MinipayBleManagerCallbacks extends BleManagerCallbacks {
    void onResponseReceived(byte[] apdu);
}
