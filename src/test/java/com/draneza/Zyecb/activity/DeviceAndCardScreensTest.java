/*
 * Checks the device-manager and card-list screens against a fresh BankServer, with customer u1001
 * saved as signed in before each test. Screens are built with Robolectric, and TerminalHost.idle
 * is pumped in short sleeps where answers arrive on Volley's threads. The scan test feeds one BLE
 * scan result through the shadow scanner and taps the row twice. On each connect it records every
 * text the terminal info view takes and the readiness seen at each CONNECTING broadcast. The card
 * tests seed bound cards or a one-shot refusal at the bank, then read the list or its message
 * view.
 */
package com.draneza.Zyecb.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.ble.profile.BleProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndCardScreensTest {
    private final SharedPreferencesUtil sp = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
    private BankServer bank;

    @Before
    public void setUp() throws Exception {
        bank = new BankServer();
        // The customer is registered with token-1 before the same token is saved locally, so
        // requests the screens send carry a token the bank accepts.
        bank.addCustomer("u1001", "secret", "token-1", "张", "三");
        UserInfo user = new UserInfo();
        user.setUserID("u1001");
        user.setAccessToken("token-1");
        sp.saveUserInfo(user);
    }

    @After
    public void tearDown() {
        bank.stop();
    }

    /** Idles (Volley answers on its own threads) until the view shows text, then returns it. */
    private static String awaitText(TextView view) throws InterruptedException {
        // Up to 300 rounds of 20 ms, about 6 s. If the time runs out, the possibly empty text is
        // returned, so a timeout shows up as an assertion mismatch rather than a hang.
        for (int i = 0; i < 300 && view.getText().length() == 0; i++) {
            Thread.sleep(20);
            TerminalHost.idle();
        }
        return view.getText().toString();
    }

    @Test
    public void scanShowsTheTerminalAndATapConnectsAndReadsIt() {
        CardTerminal terminal = new CardTerminal("6217000012345678901", 12345, 500000, "ZY00000001");
        terminal.installBle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(terminal.getAddress());
        shadowOf(device).setName("ZY terminal");
        shadowOf(adapter.getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, null, -50, 0)); // what the next scan finds
        DeviceManagerActivity screen = Robolectric.buildActivity(DeviceManagerActivity.class).setup().get();
        TerminalHost.idle();
        ListView list = screen.findViewById(R.id.device_list);
        assertEquals(1, list.getAdapter().getCount());
        // A row's label is the device name, a newline, then the MAC address.
        assertEquals("ZY terminal\n" + terminal.getAddress(), list.getAdapter().getItem(0));

        TextView info = screen.findViewById(R.id.terminal_info);
        List<String> shown = new ArrayList<>();
        // Added after setup(), so the list holds only the text changes caused by the two taps
        // below, in order.
        info.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });

        ConnectionManager manager = ((AppContext) screen.getApplication()).getConnectionManager();
        List<Boolean> readyWhenConnecting = new ArrayList<>();
        // Samples readiness at the moment each CONNECTING state is broadcast. On the second tap it
        // reads false only if the manager no longer carries the first link's ready state.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, 0) == BleProfileService.STATE_CONNECTING) {
                    readyWhenConnecting.add(manager.isBleDeviceReady());
                }
            }
        }, new IntentFilter(BleProfileService.BROADCAST_CONNECTION_STATE));

        // A null view, position 0 and id 0 are enough to reach the list's OnItemClickListener.
        list.performItemClick(null, 0, 0);
        TerminalHost.idle();
        assertTrue(manager.isBleDeviceReady());
        // Tapping a device also stores its MAC as the saved BLE entry.
        assertEquals(terminal.getAddress(), sp.getBleBean().getBleMac());
        list.performItemClick(null, 0, 0); // connecting it again: its own state, not the last link's
        TerminalHost.idle();
        String connecting = screen.getString(R.string.info_connecting);
        String read = screen.getString(R.string.info_terminal, "ZY00000001", "1.0.3", "ZY-T1", "4.0");
        // Each connect shows the connecting text, then the info string formatted from the serial
        // and three values the terminal reports. Two taps give four entries.
        assertEquals(Arrays.asList(connecting, read, connecting, read), shown);
        assertEquals(Arrays.asList(false, false), readyWhenConnecting); // no state left from the last link
    }

    @Test
    public void cardListShowsTheBoundCards() throws Exception {
        bank.bindCard("u1001", "6217000012345678901", "123456", 100000);
        // bindCard returns the bank's record for the card, and its bindType is overwritten to "02"
        // for the second card only. Row 1 then shows that type's label.
        bank.bindCard("u1001", "6258000012345678", "123456", 100000).bindType = "02";
        CardListManagementActivity screen = Robolectric.buildActivity(CardListManagementActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.card_list);
        // Polls the adapter count, since the list has no text view to wait on; about 6 s at most.
        for (int i = 0; i < 300 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            TerminalHost.idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(1, null, list).findViewById(R.id.item_card_num_tx);
        // The row keeps the first and last four digits: 6258000012345678 becomes "6258 **** ****
        // 5678".
        assertEquals("6258 **** **** 5678", row.getText().toString());
        assertEquals("贷记卡", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.bind_type_tx)).getText());
    }

    @Test
    public void cardListRefusalShowsTheMessage() throws Exception {
        // refuseNext fails only the next call to that path, with the given code and message. The
        // screen joins them as code, " \n ", message.
        bank.refuseNext("/ecash/bindCards", "card.0101", "用户未绑卡");
        CardListManagementActivity screen = Robolectric.buildActivity(CardListManagementActivity.class).setup().get();
        assertEquals("card.0101 \n 用户未绑卡", awaitText(screen.findViewById(R.id.card_list_message)));
    }
}
