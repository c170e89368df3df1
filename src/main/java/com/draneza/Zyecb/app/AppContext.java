/*
 * Connects the BLE connection layer to the rest of the app. At process start, onCreate installs a
 * crash handler, creates one ConnectionManager, registers this object as its listener and binds
 * its services. Each listener callback logs the event and sends it as a local broadcast, using one
 * of the three action constants below. Screens learn of connect, disconnect and ready states by
 * registering receivers, instead of holding the manager.
 */
package com.draneza.Zyecb.app;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

/**
 * 详细信息：应用程序上下文
 */
public class AppContext extends Application implements ConnectionManager.OnConnectionManagerListener {
    static final String TAG = "AppContext";

    /**
     * Action strings for the local broadcasts; a receiver must filter on these exact values to get
     * the matching event.
     */
    static public final String BROADCAST_BLE_DEVICE_STATE_CONNECT = "com.draneza.Zyecb.ble.state.connect";
    static public final String BROADCAST_BLE_DEVICE_STATE_DISCONNECT = "com.draneza.Zyecb.ble.state.disconnect";
    static public final String BROADCAST_BLE_DEVICE_STATE_READY = "com.draneza.Zyecb.ble.state.ready";

    /**
     * Stays null until onCreate has run, so getConnectionManager returns null if called earlier.
     */
    private ConnectionManager mConnectionManager;

    public ConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    @Override
    public void onBleDeviceConnected() {
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onBleDeviceConnected");

        Intent intent = new Intent(BROADCAST_BLE_DEVICE_STATE_CONNECT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBleDeviceDisconnected() {
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onBleDeviceDisconnected");

        Intent intent = new Intent(BROADCAST_BLE_DEVICE_STATE_DISCONNECT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onBleDeviceReady() {
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onBleDeviceReady");

        Intent intent = new Intent(BROADCAST_BLE_DEVICE_STATE_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "AppContext create ##########: " + this);

        // 注册App异常崩溃处理器
        Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler(this));

        // Connection Manager

        mConnectionManager = new ConnectionManager(this);
        // The listener is set before bindServices is called, so it is already in place when
        // binding starts.
        mConnectionManager.setOnConnectionManagerListener(this);
        mConnectionManager.bindServices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "AppContext onTerminate:" + this);
    }
}
