/*
 * Searches for Bluetooth LE terminals, lists each one found once, and on a tap stores the chosen
 * device and asks the shared connection manager to connect to its address. Terminal details are
 * read by a ReadTerminalInfoTask each time the ready broadcast arrives, and also at creation if
 * the terminal is already ready. The scan runs only if Bluetooth was on at creation, and it stops
 * on a tap or when the screen is destroyed.
 */
package com.draneza.Zyecb.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.BleBean;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.ReadTerminalInfoTask;
import com.quavovik.minipay.lib.communication.ConnectionManager;

import java.util.ArrayList;

//终端管理：搜索蓝牙终端，连接后显示终端信息
public class DeviceManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ConnectionManager mConnectionManager;
    private BluetoothLeScanner mScanner;
    /**
     * Kept in step with mAdapter: each device is added to both at the same time, so a list
     * position also indexes this list.
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView infoTx;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scan results repeat a device; contains uses BluetoothDevice equality, which compares
            // addresses, so each address is listed once.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                // A device without a name shows as "null" above its address.
                mAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    private final BroadcastReceiver readyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            readTerminalInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        infoTx = (TextView) findViewById(R.id.terminal_info);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.device_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();
        LocalBroadcastManager.getInstance(this).registerReceiver(readyReceiver,
                new IntentFilter(AppContext.BROADCAST_BLE_DEVICE_STATE_READY));
        // Covers a terminal that was already ready before the receiver was registered.
        if (mConnectionManager.isBleDeviceReady()) {
            readTerminalInfo();
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth off, no scan starts and mScanner stays null, which
        // every stopScan call checks.
        if (adapter != null && adapter.isEnabled()) {
            mScanner = adapter.getBluetoothLeScanner();
            mScanner.startScan(mScanCallback);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped position maps straight into mDevices because both lists grow together.
        BluetoothDevice device = mDevices.get(position);
        BleBean bleBean = new BleBean();
        bleBean.setBleName(device.getName());
        bleBean.setBleMac(device.getAddress());
        // saved, so the app connects to it again on its next start
        new SharedPreferencesUtil(this).saveBle(bleBean);
        // Scanning stops once a device is chosen, so no new entries appear while it connects.
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        infoTx.setText(R.string.info_connecting);
        mConnectionManager.connectBleDevice(device.getAddress());
    }

    private void readTerminalInfo() {
        final ReadTerminalInfoTask task = new ReadTerminalInfoTask(mConnectionManager);
        task.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onSuccess() {
                infoTx.setText(getString(R.string.info_terminal, task.getSerial(), task.getDeviceVersion(),
                        task.getModel(), task.getBtVersion()));
            }

            @Override
            public void onError(int code) {
                infoTx.setText(R.string.error_read_terminal);
            }

            @Override
            public void onStateChange(int state) {
            }
        });
        task.start();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; the scan is stopped only if it was started.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readyReceiver);
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
