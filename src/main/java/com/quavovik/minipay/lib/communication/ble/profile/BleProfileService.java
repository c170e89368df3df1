/*
 * Android service that owns one BleManager and turns its callbacks into state flags and local
 * broadcasts. Each start command resets the flags, broadcasts STATE_CONNECTING and connects.
 * onDeviceConnected, onDeviceReady and onDeviceDisconnected then update mConnected and
 * mDeviceReady, which bound clients read through LocalBinder. A disconnection is broadcast as
 * STATE_LINK_LOSS only when the device was connected and no disconnect was asked for.
 */
package com.quavovik.minipay.lib.communication.ble.profile;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Service that keeps the link to one BLE device: started with the device address in
 * EXTRA_DEVICE_ADDRESS, it connects through the subclass's BleManager and reports the link's
 * state as local broadcasts.
 */
public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	public static final String BROADCAST_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_DEVICE_READY = "no.nordicsemi.android.nrftoolbox.DEVICE_READY";
	public static final String BROADCAST_ERROR = "no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR";

	public static final String EXTRA_DEVICE_ADDRESS = "no.nordicsemi.android.nrftoolbox.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_CONNECTION_STATE = "no.nordicsemi.android.nrftoolbox.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_SERVICE_SECONDARY = "no.nordicsemi.android.nrftoolbox.EXTRA_SERVICE_SECONDARY";
	public static final String EXTRA_ERROR_MESSAGE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "no.nordicsemi.android.nrftoolbox.EXTRA_ERROR_CODE";

	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;

	/**
	 * Created by the subclass in onCreate, so it exists before any start command or bind.
	 */
	@SuppressWarnings("rawtypes")
	private BleManager mBleManager;
	private String mDeviceAddress;
	private String mDeviceName;
	private boolean mConnected;
	private boolean mDeviceReady;

	public class LocalBinder extends Binder {
		/**
		 * With no connection the manager sends no disconnect callback, so the GATT object is
		 * closed and the disconnection is reported here. mConnected is false, so the broadcast is
		 * STATE_DISCONNECTED.
		 */
		public final void disconnect() {
			if (!mConnected) {
				mBleManager.close();
				onDeviceDisconnected();
				return;
			}
			// When connected, the manager's disconnect callback sends the broadcast, and the user
			// flag keeps it from counting as a link loss.
			mBleManager.disconnect();
		}

		public String getDeviceAddress() {
			return mDeviceAddress;
		}

		public String getDeviceName() {
			return mDeviceName;
		}

		public boolean isConnected() {
			return mConnected;
		}

		public boolean isDeviceReady() {
			return mDeviceReady;
		}
	}

	/** The binder clients get. */
	protected abstract LocalBinder getBinder();

	/** The manager of the subclass's device; its callbacks are this service. */
	@SuppressWarnings("rawtypes")
	protected abstract BleManager initializeManager();

	protected void onServiceStarted() {
	}

	protected void onRebind() {
	}

	protected void onUnbind() {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate() {
		super.onCreate();
		mBleManager = initializeManager();
		// This service becomes the manager's callbacks before onStartCommand can call connect.
		mBleManager.setGattCallbacks(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return getBinder();
	}

	@Override
	public final void onRebind(final Intent intent) {
		onRebind();
	}

	@Override
	public final boolean onUnbind(final Intent intent) {
		onUnbind();
		// Returning true makes Android call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		// getRemoteDevice throws on a malformed address, so the extra must hold a valid Bluetooth
		// address.
		final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mDeviceAddress);
		mDeviceName = device.getName();
		onServiceStarted();

		mConnected = false; // the previous device's state is not this one's
		mDeviceReady = false;
		broadcastConnectionState(STATE_CONNECTING);
		mBleManager.connect(device);
		// START_REDELIVER_INTENT redelivers this intent if the process is killed, so a restart
		// reconnects to the same device.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mBleManager.close();
		mDeviceAddress = null;
		mDeviceName = null;
		mConnected = false;
	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;
		broadcastConnectionState(STATE_CONNECTED);
	}

	@Override
	public void onServicesDiscovered(final boolean optionalServicesFound) {
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		// Primary is always true, since BleManager reports discovery only after
		// isRequiredServiceSupported passed.
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, true);
		broadcast.putExtra(EXTRA_SERVICE_SECONDARY, optionalServicesFound);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceReady() {
		mDeviceReady = true;
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_DEVICE_READY));
	}

	@Override
	public void onDeviceDisconnected() {
		// Example: connected and the signal is lost, so mConnected is true and the user flag
		// false, giving STATE_LINK_LOSS (-1). After LocalBinder.disconnect the user flag is true,
		// giving STATE_DISCONNECTED (0).
		final boolean linkLoss = mConnected && !mBleManager.isUserDisconnected();
		mConnected = false;
		mDeviceReady = false;
		broadcastConnectionState(linkLoss ? STATE_LINK_LOSS : STATE_DISCONNECTED);
	}

	@Override
	public void onDeviceNotSupported() {
		// Reported as a plain error with code 0; BleManager disconnects right after.
		onError("Device not supported", 0);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	protected boolean isConnected() {
		return mConnected;
	}

	private void broadcastConnectionState(final int state) {
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, state);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
