/*
 * Connects app code to MinipayBleService through a binder and local broadcasts, and forwards
 * service events to one OnMinipayBleListener. bindServices registers the broadcast receiver and
 * binds with flag 0, so it only attaches to a service that is already running; connect starts the
 * service with a device address and then binds. Once onServiceConnected stores the binder, the
 * query and transmit methods call through it; while unbound they return null or false, or drop the
 * command. The listener is called without a null check, so setOnMinipayBleListener must come
 * before bindServices or connect. unbindServices undoes both the binding and the receiver
 * registration.
 */
package com.quavovik.minipay.lib.communication.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.quavovik.minipay.lib.communication.ble.profile.BleProfileService;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

public class MinipayBleProxy {
    private static final String TAG = "MinipayBleProxy";

    private Context mContext;
    /**
     * Set by onServiceConnected and cleared on service disconnect or unbind; while it is null, no
     * call reaches the service.
     */
    private MinipayBleService.MinipayBinder mService;
    private OnMinipayBleListener mListener;


    public MinipayBleProxy(Context context) {
        mContext = context;
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "onServiceConnected");
            // The service's current state is reported at once, so a listener attached after the
            // link came up still gets the connected event and, if the device is ready, the ready
            // event.
            final MinipayBleService.MinipayBinder bleService = mService = (MinipayBleService.MinipayBinder) service;
            if (bleService.isConnected()) {
                mListener.onMinipayBleDeviceConnected();
                if (bleService.isDeviceReady()) {
                    mListener.onMinipayBleDeviceReady();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * Registered through LocalBroadcastManager, so it hears only broadcasts sent within this
     * process.
     */
    private final BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE": {
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE", 0);
                    switch (state) {
                        case BleProfileService.STATE_CONNECTED: {
                            // If the service is not bound yet, this branch only binds;
                            // onServiceConnected then reports the connection, so the listener
                            // hears it once.
                            if (mService == null) {
                                Intent bindIntent = new Intent(mContext, MinipayBleService.class);
                                mContext.bindService(bindIntent, mServiceConnection, 0); // We pass 0 instead of Context.BIND_AUTO_CREATE to avoid creating service here.
                            } else {
                                mListener.onMinipayBleDeviceConnected();
                            }
                            break;
                        }
                        // A disconnection and a link loss both count as disconnected for the listener.
                        case BleProfileService.STATE_DISCONNECTED:
                            mListener.onMinipayBleDeviceDisconnected();
                            break;
                        case BleProfileService.STATE_LINK_LOSS:
                            mListener.onMinipayBleDeviceDisconnected();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED": {
                    final boolean primaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY", false);
                    final boolean secondaryService = intent.getBooleanExtra("no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY", false);
                    break;
                }
                case "no.nordicsemi.android.nrftoolbox.DEVICE_READY":
                    mListener.onMinipayBleDeviceReady();
                    break;
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE": {
                    final int state = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BOND_STATE", BluetoothDevice.BOND_NONE);
                    switch (state) {
                        default:
                            break;
                    }
                    break;
                }
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL": {
                    final int batteryLevel = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_BATTERY_LEVEL", -1);
                    break;
                }
                case "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR": {
                    final String message = intent.getStringExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE");
                    final int errorCode = intent.getIntExtra("no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE", 0);
                    // When the broadcast lacks these extras, the code defaults to 0 and the
                    // message to null.
                    mListener.onMinipayBleError(message, errorCode);
                    break;
                }
                case "cn.com.quavovik.lib.minipay.MINIPAY_APDU_RESPONSE":
                    // getByteArrayExtra gives null when the extra is absent, and that null is
                    // passed to the listener as is.
                    byte[] apdu = intent.getByteArrayExtra("cn.com.quavovik.lib.minipay.EXTRA_RESPONSE");
                    mListener.onMinipayBleResponse(apdu);
                    break;
            }
        }
    };

    /**
     * Intent filter for the BLE service broadcasts
     */
    private static IntentFilter makeIntentFilter() {
        // Each action here has a case in mCommonBroadcastReceiver; an action left out would never
        // reach the receiver.
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
        intentFilter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
        intentFilter.addAction("cn.com.quavovik.lib.minipay.MINIPAY_APDU_RESPONSE");
        return intentFilter;
    }

    public void bindServices() {
        DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "bindServices");
        // The receiver is registered before binding, so connection broadcasts that follow the bind
        // are handled.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
        final Intent minipayService = new Intent(mContext, MinipayBleService.class);
        mContext.bindService(minipayService, mServiceConnection, 0); // We pass 0 instead of Context.BIND_AUTO_CREATE to avoid creating service here.
    }

    public Context getContext() {
        return mContext;
    }

    public void disconnect() {
        // With no bound service the call throws, and the exception is only printed, so disconnect
        // does nothing while unbound.
        try {
            mService.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connect(BluetoothDevice device) {
        // Only the device's address is passed on.
        connect(device.getAddress());
    }

    public void connect(String address) {
        // startService creates the service if needed and hands it the address; binding with flag 0
        // then attaches to that running service.
        final Intent bleService = new Intent(mContext, MinipayBleService.class);
        bleService.putExtra("no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS", address);
        mContext.startService(bleService);
        mContext.bindService(bleService, mServiceConnection, 0); // We pass 0 instead of Context.BIND_AUTO_CREATE to avoid creating service here.
    }

    /**
     * While unbound, the name and address queries return null and the state queries return false.
     */
    public String getDeviceAddress() {
        return mService != null ? mService.getDeviceAddress() : null;
    }

    public String getDeviceName() {
        return mService != null ? mService.getDeviceName() : null;
    }

    public boolean isBusy() {
        return mService != null ? mService.isBusy() : false;
    }

    public boolean isConnected() {
        return mService != null ? mService.isConnected() : false;
    }

    public boolean isDeviceReady() {
        return mService != null ? mService.isDeviceReady() : false;
    }

    public void setOnMinipayBleListener(OnMinipayBleListener l) {
        mListener = l;
    }

    public void transmitApdu(String cmd) {
        if (mService != null) {
            mService.transmitSecureApdu(cmd);
        }
    }

    public void transmitSecureApdu(String cmd) {
        if (mService != null) {
            mService.transmitSecureApdu(cmd);
        }
    }

    /**
     * Forwards to the service's transmitApdu rather than transmitSecureApdu. Like the other
     * transmit methods, it drops the command while unbound.
     */
    public void transmitTestApdu(String cmd) {
        if (mService != null) {
            mService.transmitApdu(cmd);
        }
    }

    public void unbindServices() {
        DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "unbindServices");
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound. The
            // exception is caught, mService then keeps its value, and the receiver is still
            // unregistered.
            mContext.unbindService(mServiceConnection);
            mService = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mCommonBroadcastReceiver);
    }

    /**
     * Implemented by the caller; each method is invoked from mCommonBroadcastReceiver or
     * mServiceConnection.
     */
    public interface OnMinipayBleListener {
        public void onMinipayBleDeviceConnected();

        public void onMinipayBleDeviceDisconnected();

        public void onMinipayBleDeviceReady();

        public void onMinipayBleError(String message, int errorCode);

        public void onMinipayBleResponse(byte[] apdu);
    }
}
