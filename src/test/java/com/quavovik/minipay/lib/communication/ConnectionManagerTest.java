/*
 * Sends raw command strings to the terminal through ConnectionManager and inspects the messages it
 * posts to a main-looper Handler. send wraps a command in a BleRequestBean, idles TerminalHost and
 * returns the newest captured message. Its what field holds the request id on success or a
 * ConnectionErrorCode on failure. Tests cover the secure channel, frame resends, bad lengths, a
 * refused channel, a dropped link, a second command sent while one is pending, and the response
 * timeout.
 */
package com.quavovik.minipay.lib.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavovik.minipay.lib.communication.utility.ConnectionErrorCode;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardTerminal;
import standin.TerminalHost;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns.
            messages.add(Message.obtain(msg));
        }
    };
    private CardTerminal terminal;
    private ConnectionManager manager;

    @Before
    public void connect() {
        terminal = new CardTerminal("6217000012345678901", 12345, 500000, "ZY00000001");
        manager = TerminalHost.connect(terminal).getConnectionManager();
    }

    private Message send(int id, String apdu) {
        ConnectionManager.BleRequestBean bean = new ConnectionManager.BleRequestBean(handler, id, ConnectionManager.TYPE_BLE);
        bean.request = apdu;
        manager.requestMessage(bean);
        TerminalHost.idle();
        // Only the newest message is returned, so tests expecting several replies read the list
        // directly.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void commandGoesThroughTheSecureChannel() {
        assertTrue(manager.isBleDeviceReady());
        Message msg = send(1011, "7a0a000100");
        assertEquals(1011, msg.what);
        assertEquals(0, msg.arg1);
        byte[] response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        // The last two bytes hold the status, and the TLV parse covers every byte before them.
        assertEquals("9000", StringUtils.bytesToHex(response, response.length - 2, 2));
        HashMap<String, byte[]> tlv = TlvUtils.parseSimpleTLV(response, response.length - 2);
        assertEquals("6217000012345678901", StringUtils.bytesToAsciiString(tlv.get("01")));
        // Tag 03 carries the card balance in BCD and must match the 12345 the terminal was built
        // with.
        assertEquals(12345, StringUtils.bytesBCDToLong(tlv.get("03")));
        // the channel stays up: the next command is answered too
        assertEquals(1014, send(1014, "7A0B000100").what);
    }

    @Test
    public void framingResendsTwiceThenFailsAndRejectsBadLength() {
        send(1001, "7AA00100000000");
        // Two resend requests are absorbed and the reply still carries id 1001. A third exceeds
        // the limit, which yields CONN_RESPONSE_BLE_ERR with the request id kept in the bean's
        // messageId.
        terminal.requestResends(2);
        assertEquals(1001, send(1001, "7AA00100000000").what);
        terminal.requestResends(3);
        Message msg = send(1001, "7AA00100000000");
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, msg.what);
        assertEquals(1001, ((ConnectionManager.BaseBean) msg.obj).messageId);

        // A frame with a wrong length is reported with the same BLE error code.
        terminal.sendBadLengthOnce();
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, send(1009, "7A0A000100").what);
    }

    @Test
    public void refusedChannelOrLinkLossFailsOnlyThatRequest() {
        // Only this one request fails, and the identical command right after is answered normally.
        terminal.refuseSecureChannelOnce();
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, send(1009, "7A0A000100").what);
        assertEquals(1009, send(1009, "7A0A000100").what);

        // the link drops with the answer half received; after reconnecting, the next answer is whole
        terminal.dropLinkMidAnswerOnce();
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, send(1009, "7A0A000100").what);
        // After reconnecting, tag 03 is parsed from the next answer to show it arrived complete.
        TerminalHost.connect(terminal);
        byte[] response = ((ConnectionManager.BleResponseBean) send(1009, "7A0A000100").obj).response;
        assertEquals(12345, StringUtils.bytesBCDToLong((byte[]) TlvUtils.parseSimpleTLV(response, response.length - 2).get("03")));
    }

    @Test
    public void oneCommandAtATimeAndTimeout() {
        ConnectionManager.BleRequestBean first = new ConnectionManager.BleRequestBean(handler, 1001, ConnectionManager.TYPE_BLE);
        first.request = "7AA00100000000";
        // The first request is queued without idling, so it is still pending when send issues the
        // second.
        manager.requestMessage(first);
        send(1009, "7A0A000100");
        // The second command is refused at once with the busy code and arg1 of 1. Only after that
        // does the first command's reply, id 1001, arrive.
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_BLE_BUSY_ERR, messages.get(0).what);
        assertEquals(1, messages.get(0).arg1);
        assertEquals(1001, messages.get(1).what);

        // A silent terminal never answers, so the reply only comes once the clock advances by
        // DEVICE_TIMEOUT: the timeout error with arg2 of 1.
        terminal.setSilent(true);
        send(1009, "7A0A000100");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ConnectionManager.DEVICE_TIMEOUT));
        Message timeout = messages.get(messages.size() - 1);
        assertEquals(ConnectionErrorCode.CONN_RESPONSE_TIMEOUT_ERR, timeout.what);
        assertEquals(1, timeout.arg2);
    }
}
