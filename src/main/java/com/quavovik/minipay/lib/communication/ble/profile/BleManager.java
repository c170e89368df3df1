/*
 * Drives one GATT connection through fixed stages. connectGatt comes first; on connection,
 * discoverServices runs. Then the subclass's isRequiredServiceSupported check runs, then its
 * initGatt queue, with each request enabling indications through one descriptor write.
 * onDeviceReady comes only after the queue empties. The inner callback reports each stage to
 * mCallbacks, so setGattCallbacks must run before connect; these paths use it without a null
 * check. mUserDisconnected is set by disconnect and cleared by connect, which lets the owner tell
 * a requested disconnection from a link loss.
 */
package com.quavovik.minipay.lib.communication.ble.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Queue;
import java.util.UUID;

/**
 * GATT client of one device: connects, discovers the services, runs the subclass's initial
 * requests (enabling indications), then reports the device ready. Indications and completed
 * writes go to the subclass's BleManagerGattCallback.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
	/**
	 * The standard Client Characteristic Configuration descriptor; writing it tells the device to
	 * send indications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected final Context mContext;
	protected E mCallbacks;
	private BluetoothGatt mBluetoothGatt;
	private boolean mUserDisconnected;

	public BleManager(final Context context) {
		mContext = context;
	}

	/** The callback the subclass handles its device's events in. */
	protected abstract BleManagerGattCallback getGattCallback();

	public void setGattCallbacks(E callbacks) {
		mCallbacks = callbacks;
	}

	/**
	 * Any earlier GATT object is closed first, so a manager holds one connection. autoConnect
	 * false makes this a direct connection attempt.
	 */
	public void connect(final BluetoothDevice device) {
		mUserDisconnected = false;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mBluetoothGatt = device.connectGatt(mContext, false, getGattCallback());
	}

	/** True when a disconnection was asked for (not a link loss). */
	public boolean disconnect() {
		// Set before asking, so the disconnected callback already sees it. With no GATT object
		// nothing is sent and false comes back.
		mUserDisconnected = true;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			return true;
		}
		return false;
	}

	public boolean isUserDisconnected() {
		return mUserDisconnected;
	}

	/**
	 * After this, disconnect returns false and writeCharacteristic fails until the next connect.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Returns whether the write was started; its completion arrives later in
	 * onCharacteristicWrite.
	 */
	protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic) {
		final BluetoothGatt gatt = mBluetoothGatt;
		if (gatt == null || characteristic == null) {
			return false;
		}
		return gatt.writeCharacteristic(characteristic);
	}

	/** One step of the initial setup. */
	protected static final class Request {
		private final BluetoothGattCharacteristic characteristic;

		private Request(final BluetoothGattCharacteristic characteristic) {
			this.characteristic = characteristic;
		}

		/**
		 * Enabling indications is the only kind of request, and nextRequest handles every request
		 * that way.
		 */
		public static Request newEnableIndicationsRequest(final BluetoothGattCharacteristic characteristic) {
			return new Request(characteristic);
		}
	}

	protected abstract class BleManagerGattCallback extends BluetoothGattCallback {
		private Queue<Request> mInitQueue;

		/** The requests run after discovery, in queue order. */
		protected abstract Queue<Request> initGatt(final BluetoothGatt gatt);

		/** Takes the needed characteristics; false when the device lacks them. */
		protected abstract boolean isRequiredServiceSupported(final BluetoothGatt gatt);

		protected abstract void onDeviceDisconnected();

		protected void onCharacteristicIndicated(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}

		protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// Discovery starts only on a connection that reports success.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mCallbacks.onDeviceConnected();
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A disconnection with a failure status is reported as an error before the
				// disconnect callbacks run.
				if (status != BluetoothGatt.GATT_SUCCESS) {
					mCallbacks.onError("Error on connection state change", status);
				}
				onDeviceDisconnected();
				mCallbacks.onDeviceDisconnected();
				// Closing after every disconnection means the next connect opens a fresh GATT
				// object.
				close();
			} else {
				// Any other pair of state and status, such as connected with a failure status, is
				// reported only as an error.
				mCallbacks.onError("Error on connection state change", status);
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("Error on discovering services", status);
				return;
			}
			if (isRequiredServiceSupported(gatt)) {
				// This class always passes false for optional services.
				mCallbacks.onServicesDiscovered(false);
				mInitQueue = initGatt(gatt);
				nextRequest(gatt);
			} else {
				mCallbacks.onDeviceNotSupported();
				// Going through disconnect marks the drop as requested, so it is not reported as a
				// link loss.
				disconnect();
			}
		}

		private void nextRequest(final BluetoothGatt gatt) {
			// Requests run one at a time, because the next write starts only from
			// onDescriptorWrite. With two queued requests: write A, callback, write B, callback,
			// empty poll, then ready.
			final Request request = mInitQueue != null ? mInitQueue.poll() : null;
			// An empty or absent queue ends setup. Clearing it keeps a stray call from resuming an
			// old queue.
			if (request == null) {
				mInitQueue = null;
				mCallbacks.onDeviceReady();
				return;
			}
			// enable indications: locally, then on the device through its configuration descriptor
			final BluetoothGattCharacteristic characteristic = request.characteristic;
			gatt.setCharacteristicNotification(characteristic, true);
			final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
			// A characteristic without the descriptor stops setup with an error, and onDeviceReady
			// never comes.
			if (descriptor == null) {
				mCallbacks.onError("Error on enabling indications", BluetoothGatt.GATT_FAILURE);
				return;
			}
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				nextRequest(gatt);
			} else {
				// A failed descriptor write also stops the chain, so the device is never reported
				// ready.
				mCallbacks.onError("Error on writing descriptor", status);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// On Android, both notifications and indications arrive through this callback.
			onCharacteristicIndicated(gatt, characteristic);
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Failed writes skip the subclass hook and reach only onError.
				onCharacteristicWrite(gatt, characteristic);
			} else {
				mCallbacks.onError("Error on writing characteristic", status);
			}
		}
	}
}
