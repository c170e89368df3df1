package com.quavovik.minipay.lib.communication.ble.profile;

/**
 * What a BleManager reports about its device.
 */
public interface BleManagerCallbacks {

	/**
	 * The link is up, but services are not yet known and commands cannot be sent.
	 */
	void onDeviceConnected();

	void onServicesDiscovered(boolean optionalServicesFound);

	/** The device's indications are enabled: it can take commands. */
	void onDeviceReady();

	void onDeviceDisconnected();

	/** The device lacks the required service; the manager disconnects. */
	void onDeviceNotSupported();

	void onError(String message, int errorCode);
}
