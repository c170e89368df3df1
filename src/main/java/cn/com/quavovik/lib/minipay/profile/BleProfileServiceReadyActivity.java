/*
 * Base activity for screens that work with a BLE profile service. It checks that the device
 * supports BLE and that Bluetooth is on, listens for the service's local connection broadcasts,
 * and binds to the service while the activity is started. onStart binds without creating the
 * service. onStop and onDeviceDisconnected unbind it, drop profileManager and deviceAddress, and
 * let the subclass clear its own state through clearProfile. Subclasses supply the service class
 * and react to discovered services and an attached profile; several of the connection callbacks
 * are left empty here.
 */
package cn.com.quavovik.lib.minipay.profile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import cn.com.quavovik.lib.minipay.util.Logger;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.callback.DeviceListener;

public abstract class BleProfileServiceReadyActivity extends AppCompatActivity implements BleManagerCallbacks, DeviceListener  {
	/**
	 * Address of the connected device, cleared whenever the service is unbound.
	 */
	String deviceAddress;

	private final BroadcastReceiver connectionReceiver = new ConnectionReceiver(this);

	/**
	 * The six nrftoolbox actions that connectionReceiver handles, registered with the local
	 * broadcast manager rather than context-wide.
	 */
	private static IntentFilter createIntentFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_CONNECTION_STATE");
		filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_SERVICES_DISCOVERED");
		filter.addAction("no.nordicsemi.android.nrftoolbox.DEVICE_READY");
		filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BOND_STATE");
		filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_BATTERY_LEVEL");
		filter.addAction("no.nordicsemi.android.nrftoolbox.BROADCAST_ERROR");
		return filter;
	}

	private void checkBleSupport() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public abstract void onServicesDiscovered(boolean optionalServicesFound);

	@Override
	public void onBatteryValueReceived(final int batteryValue) {
		// battery level is ignored
	}

	protected void showMessage(final String message) {
		// runOnUiThread lets this be called from any thread, while the toast itself is shown on
		// the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BleProfileServiceReadyActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onError(final String message, final int errorCode) {
        // A message X with code 20000 is shown as "X (20000)".
        showMessage(message + " (" + errorCode + ")");
	}

	protected void requestBluetoothEnable() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 2 is matched in onActivityResult, where a refusal closes the activity.
		startActivityForResult(enableIntent, 2);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Bluetooth enable request refused
		if (requestCode == 2 && resultCode != RESULT_OK) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish() does not return early, so onCreate still registers the receiver and onDestroy
		// later unregisters it.
		checkBleSupport();
		if (!isBluetoothEnabled()) {
			requestBluetoothEnable();
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, createIntentFilter());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
	}

	/**
	 * Used for menu ids other than home; subclasses override it and return true for the items they
	 * handle.
	 */
	protected boolean handleMenuItem(final int itemId) {
		return false;
	}

	protected abstract Class getServiceClass();

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		boolean result;
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;
			default:
				result = handleMenuItem(id);
				break;
		}
		return result;
	}

	protected boolean isBluetoothEnabled() {
		final BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = manager.getAdapter();
		// A null adapter means the device has no Bluetooth, which counts as disabled.
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);
    ProfileManager profileManager;

    protected abstract void clearProfile();

    @Override
	protected void onStart() {
		super.onStart();
		final Intent intent = new Intent(this, getServiceClass());
		bindService(intent, serviceConnection, 0); // we don't want to create the service, just bind to it if it's running
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Tells the manager whether the activity is going away for good before the binding is
			// dropped.
			if (profileManager != null) profileManager.setActivityFinishing(isFinishing());
			// unbindService throws IllegalArgumentException when nothing is bound, for example
			// after onDeviceDisconnected has already unbound; that exception is swallowed below.
			unbindService(serviceConnection);
			profileManager = null;
            clearProfile();
			deviceAddress = null;
		} catch (final IllegalArgumentException e) {
			// do nothing
		}
	}

	protected abstract void onProfileAttached(ProfileManager profileManager);

	@Override
	public void onDeviceDisconnected() {
		try {
			// Same teardown as onStop, but without passing the finishing flag to the manager.
			unbindService(serviceConnection);
			profileManager = null;
            clearProfile();
			deviceAddress = null;
		} catch (final IllegalArgumentException e) {
			// do nothing
		}
	}

	@Override
	public void onDeviceConnected() {
		Logger.info("BleProfileServiceReadyActivity", "onDeviceConnected " + deviceAddress);
	}

	@Override
	public void onDeviceReady() {

	}

	@Override
	public void onDeviceNotSupported() {

	}

	@Override
	public void onLinkLost() {

	}

	@Override
	public void onBondingRequired() {

	}

	@Override
	public void onBonded() {

    }
}
