// Stand-in for the card terminal (a device, no registry serves it): one card with its e-cash
// balance and limit, a terminal serial and a reversal record. It plays the terminal's side of
// the BLE framing, of the secure channel (with the private key of src/main/assets/XCKJ.cer) and
// of the commands the tasks send, answering from its state. It is reached through Robolectric's
// Bluetooth shadows (installBle) and, for USB, through TerminalUsbConnection.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.quavovik.minipay.lib.communication.utility.DESUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class CardTerminal {
    public static final int STATUS_IDLE = 0, STATUS_REQUESTING = 1, STATUS_UNEXECUTE = 2,
            STATUS_PROCESSING = 3, STATUS_SUCCESS = 4, STATUS_FAIL = 5;

    static final UUID SERVICE_UUID = UUID.fromString("CF1AF098-0DDB-4CE4-A078-68E779CD910E");
    static final UUID WRITE_UUID = UUID.fromString("3FA7B711-BB82-461C-A7DB-BF0FB131BDF2");
    static final UUID INDICATE_UUID = UUID.fromString("11E6BD0D-7413-4C2F-908C-724DD3258F5C");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // PKCS#8 private key of the certificate in src/main/assets/XCKJ.cer (RSA 1024, made for this project)
    private static final String PRIVATE_KEY = ""
            + "MIICeBFZQZOXFlxhjcuM4z1FSAGBSOYIYiSabpCmNkONRcHEHIqfe92gtr3rq+qA4dhcOvKWzRjXICpobObF1hMHFUzAgCVZGJpx"
            + "+j4ynuNTdKj/D9Yd9vwAIduUx3sRjCw2fwmqP0rrq8oMQCiNPC+69PLUh37M+pNtk676cA/dVGIuUPks8lO2K7EHrkr+otp2QTtO"
            + "k1+QNu3kq277eLaHE2ysEaOEYESZeJX7cO4Uhco/3XPQhs1SGglJRWHvHcdNU+kdi6K/tWqxMmPzG82W8Xv9rgEhWMP/v3//ifBG"
            + "i6NIPsdic3b6wGZEEKDOv6Ffs0BDhoXIs9NlEUjZUuQQAG9cWXT/SzgL67vEQqO6C2vokytpWlOKIyAuA+hjstgnbGq6Y2SLO3gR"
            + "HQJBAWABf6xYUkN46atoRC4/m3qFbogJpAcgy8H/ocjUH73bVuAg21/yYAh4NkrKcV9DhSJDu5a0eIcalMY294UFwydDLSBH+yUm"
            + "gcodv/ywDtQJiHb/KwnfbeHaJWPydKXzlw97dPYzL50+mhGQBLlxMacnWXtRduUQJjXF/EvYJnfXkcMDKfPFoxG2OsJtOpudcpzk"
            + "SdH1gYx8Vhgmc93jdTXj7WD4i2XbAPIB6sZIXuFcK6I0Zspv515g02HueGhGv81QXiywqDLHIGvG1N1BNOQPZmrSPk9TV0zlsIwS"
            + "FmPX9Gf9vWEbiRojQjpMFQNplYJtZrdHeeVgWDhJdOTGMaT8LaTYMpeYj9bQZFA0fXr2bt/wJ9aV/eVeapLn9sxAAU3XM8SMnO15"
            + "HvTU4amsYGsY1H6TEsvgQ+A9nzZiMOr99cWibfR44Ino349a";

    private final String cardNumber, serial;
    private long balance, limit;
    private final byte cardSeq = 0x01;
    private final String address = "00:11:22:AA:BB:CC";
    private final SecureRandom random = new SecureRandom();

    // reversal record
    private int reversalStatus = STATUS_IDLE;
    private String reversalId;
    private String reversalCode = "9000";
    private Map<String, byte[]> reversalTags = new HashMap<>();
    // load in progress
    private long pendingAmount = -1;
    private String pendingId;
    private boolean nextWriteUnknown;
    private int writeFailure, balanceFailures;
    // test hooks for the link
    private boolean silent;
    private int resends;
    private boolean badLength;
    private boolean dropLink, refuseChannel;

    // secure channel
    private SecretKey encKey;
    private byte[] macKey;
    private BigInteger seq;

    // BLE link
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic indicateCharacteristic;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A terminal holding a card with this number, e-cash balance and limit (in fen). */
    public CardTerminal(String cardNumber, long balance, long limit, String serial) {
        this.cardNumber = cardNumber;
        this.balance = balance;
        this.limit = limit;
        this.serial = serial;
    }

    public String getAddress() {
        return address;
    }

    public long getBalance() {
        return balance;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getSerial() {
        return serial;
    }

    public int getReversalStatus() {
        return reversalStatus;
    }

    /** Sets the reversal record: a status (STATUS_*) for a load with this transaction id (16 hex). */
    public void setReversal(int status, String transactionId) {
        reversalStatus = status;
        reversalId = transactionId;
        reversalTags = new HashMap<>();
    }

    /** The two-byte code the reversal record answers with (9000, or E203/E506/E507/E508). */
    public void setReversalCode(String code) {
        reversalCode = code;
    }

    /** The next load write answers 03 (result unknown): status 03, balance unchanged. */
    public void answerNextWriteUnknown() {
        nextWriteUnknown = true;
    }

    /** The next load write is refused with 6F00 and the load forgotten: the reversal record is idle. */
    public void failNextWrite() {
        writeFailure = 1;
    }

    /** The next load write is carried out but answered 6F00: the reversal record says success. */
    public void loadButFailNextWrite() {
        writeFailure = 2;
    }

    /** The next count balance reads (7A0A) are answered 6F00. */
    public void failBalanceReads(int count) {
        balanceFailures = count;
    }

    /** A silent terminal takes commands but answers none. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** The next count frames are answered with a bare resend request (0x51 at byte 7). */
    public void requestResends(int count) {
        resends = count;
    }

    /** The next answer's header carries a length beyond 2048 (and no payload). */
    public void sendBadLengthOnce() {
        badLength = true;
    }

    /** The next answer is cut off by a link loss after its first chunk. */
    public void dropLinkMidAnswerOnce() {
        dropLink = true;
    }

    /** The next secure channel opening (7AB1) is refused with 6A80. */
    public void refuseSecureChannelOnce() {
        refuseChannel = true;
    }

    /** Makes this terminal the BLE device at getAddress(): a GATT server with the terminal's service. */
    public void installBle() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
    }

    /**
     * Plugs this terminal in as the USB device (vendor 8212, product 8209, a CCID interface with
     * two bulk endpoints), with the app's permission granted.
     */
    public void installUsb() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        ccid.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "terminal", 0, 50);
        configuration.setInterfaces(new Parcelable[] {ccid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 8212, 8209, 0, 0, 0, "Zyecb", "ZY-T1",
                "1.0", new UsbConfiguration[] {configuration}, serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        TerminalUsbConnection.terminal = this;
    }

    /** One CCID message from the app (10-byte header, little-endian data length); the answer. */
    byte[] ccid(byte[] message) {
        int type = message[0] & 0xFF;
        byte[] data = Arrays.copyOfRange(message, 10, 10 + StringUtils.littleByte4ToInt(message, 1));
        byte[] payload = new byte[0];
        int answerType = 0x81; // slot status (power off)
        if (type == 0x6F) { // XfrBlock: an APDU
            answerType = 0x80;
            payload = receive(data);
        } else if (type == 0x62) { // power on: the ATR
            answerType = 0x80;
            payload = hexToBytes("3B0200FF");
        } else if (type == 0x61) { // set parameters
            answerType = 0x82;
        }
        byte[] answer = new byte[10 + payload.length];
        answer[0] = (byte) answerType;
        StringUtils.intToLittleByte4(payload.length, answer, 1);
        answer[5] = message[5];
        answer[6] = message[6];
        System.arraycopy(payload, 0, answer, 10, payload.length);
        return answer;
    }

    private void onGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        encKey = null;
        frame.reset();
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        appCallback = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        indicateCharacteristic = new BluetoothGattCharacteristic(INDICATE_UUID,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        indicateCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(indicateCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(indicateCharacteristic);
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                onChunk(c.getValue());
                appCallback.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> shadowGatt.notifyConnection(address));
    }

    /** Collects the app's chunks into a frame: 0x6f, little-endian length, 5 bytes, the APDU. */
    private void onChunk(byte[] chunk) {
        frame.write(chunk, 0, chunk.length);
        byte[] data = frame.toByteArray();
        if (data.length < 10 || data.length < 10 + StringUtils.littleByte4ToInt(data, 1)) {
            return;
        }
        frame.reset();
        if (silent) {
            return;
        }
        if (resends > 0) {
            resends--;
            byte[] header = new byte[10];
            header[0] = (byte) 0x80;
            header[7] = 0x51;
            main.post(() -> indicate(header));
            return;
        }
        byte[] answer = receive(Arrays.copyOfRange(data, 10, data.length));
        byte[] pack = new byte[10 + answer.length];
        pack[0] = (byte) 0x80;
        StringUtils.intToLittleByte4(answer.length, pack, 1);
        System.arraycopy(answer, 0, pack, 10, answer.length);
        if (badLength) {
            badLength = false;
            StringUtils.intToLittleByte4(4096, pack, 1);
            pack = Arrays.copyOf(pack, 10);
        }
        final byte[] out = pack;
        final boolean drop = dropLink;
        dropLink = false;
        main.post(() -> {
            for (int i = 0; i < out.length; i += 20) {
                indicate(Arrays.copyOfRange(out, i, Math.min(out.length, i + 20)));
                if (drop) {
                    shadowOf(gatt).notifyDisconnection(address);
                    return;
                }
            }
        });
    }

    private void indicate(byte[] value) {
        indicateCharacteristic.setValue(value);
        appCallback.onCharacteristicChanged(gatt, indicateCharacteristic, value);
    }

    /** One APDU as it arrives over the link (secure channel commands included); the answer. */
    byte[] receive(byte[] apdu) {
        String hex = StringUtils.bytesToHex(apdu);
        try {
            if (hex.equals("7AB0000000")) {
                encKey = null;
                return hexToBytes("9000");
            }
            if (hex.startsWith("7AB1000080")) {
                if (refuseChannel) {
                    refuseChannel = false;
                    return hexToBytes("6A80");
                }
                return openSecureChannel(Arrays.copyOfRange(apdu, 5, apdu.length));
            }
            if (hex.startsWith("7FB20000") && encKey != null) {
                return secure(Arrays.copyOfRange(apdu, 5, apdu.length));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return process(apdu);
    }

    private byte[] openSecureChannel(byte[] encrypted) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] appRandom = rsa.doFinal(encrypted);
        byte[] terminalRandom = new byte[10];
        random.nextBytes(terminalRandom);
        byte[] rands = new byte[20];
        System.arraycopy(appRandom, 0, rands, 0, 10);
        System.arraycopy(terminalRandom, 0, rands, 10, 10);
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(rands);
        encKey = DESUtils.toDES3Key(Arrays.copyOfRange(rands, 0, 16));
        macKey = Arrays.copyOfRange(rands, 4, 20);
        byte[] seqBytes = new byte[16];
        System.arraycopy(rands, 0, seqBytes, 0, 8);
        System.arraycopy(rands, 10, seqBytes, 8, 8);
        seq = new BigInteger(seqBytes);
        return concat(terminalRandom, signature.sign(), hexToBytes("9000"));
    }

    /** A 7FB2 frame: data encrypted with 3DES-ECB, then a MAC over sequence number and data. */
    private byte[] secure(byte[] body) throws Exception {
        byte[] enc = Arrays.copyOfRange(body, 0, body.length - 8);
        byte[] mac = Arrays.copyOfRange(body, body.length - 8, body.length);
        if (!Arrays.equals(mac, DESUtils.DES_CBC_MAC_8(concat(seq16(), enc), macKey))) {
            encKey = null;
            return hexToBytes("6988"); // too short for a secure answer: the app sets the channel up again
        }
        seq = seq.add(BigInteger.ONE);
        byte[] plain = DESUtils.DES3_ECB_decrypt(enc, encKey);
        byte[] answer = process(Arrays.copyOfRange(plain, 2, 2 + StringUtils.bigByte2ToInt(plain, 0)));
        byte[] data = new byte[answer.length + 2];
        StringUtils.intToBigByte2(answer.length, data, 0);
        System.arraycopy(answer, 0, data, 2, answer.length);
        byte[] encAnswer = DESUtils.DES3_ECB_encrypt(data, encKey);
        byte[] macAnswer = DESUtils.DES_CBC_MAC_8(concat(seq16(), encAnswer), macKey);
        seq = seq.add(BigInteger.ONE);
        return concat(encAnswer, macAnswer, hexToBytes("90000000"));
    }

    private byte[] seq16() {
        byte[] s = seq.toByteArray();
        byte[] out = new byte[16];
        if (s.length >= 16) {
            System.arraycopy(s, s.length - 16, out, 0, 16);
        } else {
            System.arraycopy(s, 0, out, 16 - s.length, s.length);
        }
        return out;
    }

    /** The terminal's commands, answered from its state; the status word ends each answer. */
    byte[] process(byte[] apdu) {
        String hex = StringUtils.bytesToHex(apdu);
        if (hex.equals("7AA00100000000")) {
            return hexToBytes("9000");
        }
        if (hex.startsWith("7AA20000")) {
            return loadStart(Arrays.copyOfRange(apdu, 5, apdu.length));
        }
        if (hex.startsWith("7AA40000")) {
            return loadWrite(Arrays.copyOfRange(apdu, 5, apdu.length));
        }
        if (hex.equals("7AA3000000")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(reversalStatus);
            if (reversalStatus != STATUS_IDLE) {
                Map<String, byte[]> tags = new HashMap<>(reversalTags);
                tags.put("5F34", new byte[] {cardSeq});
                tags.put("DF02", hexToBytes(reversalId));
                tags.put("DF03", serial.getBytes());
                byte[] tlv = TlvUtils.encodeTlv(tags, new String[] {"5F34", "DF02", "DF03", "5A", "9F33", "95",
                        "9F37", "9F1E", "9F10", "9F26", "9F36", "82", "9F1A", "9A", "DF31"});
                out.write(tlv, 0, tlv.length);
            }
            byte[] code = hexToBytes(reversalCode);
            out.write(code, 0, code.length);
            return out.toByteArray();
        }
        if (hex.equals("7AA3010000")) {
            setReversal(STATUS_IDLE, null);
            pendingAmount = -1;
            return hexToBytes("9000");
        }
        if (hex.equals("7A0A000100")) {
            if (balanceFailures > 0) {
                balanceFailures--;
                return hexToBytes("6F00");
            }
            return concat(simpleTlv(1, cardNumber.getBytes()), simpleTlv(2, bcd(limit, 6)),
                    simpleTlv(3, bcd(balance, 6)), simpleTlv(4, serial.getBytes()), hexToBytes("9000"));
        }
        if (hex.equals("7A0B000100")) {
            return concat(simpleTlv(1, serial.getBytes()), simpleTlv(2, "1.0.3".getBytes()),
                    simpleTlv(3, "ZY-T1".getBytes()), simpleTlv(4, "4.0".getBytes()), hexToBytes("9000"));
        }
        return hexToBytes("6D00");
    }

    private byte[] loadStart(byte[] data) {
        pendingAmount = StringUtils.bytesBCDToLong(Arrays.copyOfRange(data, 0, 6));
        pendingId = StringUtils.bytesToHex(data, 12, 8);
        setReversal(STATUS_REQUESTING, pendingId);
        Map<String, byte[]> tags = emvTags(pendingAmount, Arrays.copyOfRange(data, 6, 9));
        tags.put("5A", cardNumberBcd());
        tags.put("5F34", new byte[] {cardSeq});
        return concat(TlvUtils.encodeTlv(tags, new String[] {"5A", "5F34", "9F26", "9F27", "9F10", "9F37",
                "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E",
                "84", "9F09", "9F41"}), hexToBytes("9000"));
    }

    private byte[] loadWrite(byte[] script) {
        if (nextWriteUnknown) {
            nextWriteUnknown = false;
            reversalStatus = STATUS_PROCESSING;
            return hexToBytes("039000");
        }
        if (writeFailure != 0) {
            int failure = writeFailure;
            writeFailure = 0;
            if (failure == 1) {
                setReversal(STATUS_IDLE, null);
                pendingAmount = -1;
            } else {
                loadWrite(script);
            }
            return hexToBytes("6F00");
        }
        Map<String, byte[]> tags = TlvUtils.parseTLV(script, 0, script.length);
        long amount = tags.get("9F02") == null ? -1 : StringUtils.bytesBCDToLong(tags.get("9F02"));
        boolean match = pendingAmount >= 0 && amount == pendingAmount
                && Arrays.equals(tags.get("5A"), cardNumberBcd())
                && StringUtils.bytesToHex(tags.get("DF02")).equals(pendingId);
        if (!match || balance + amount > limit) {
            reversalStatus = STATUS_FAIL;
            return hexToBytes("019000");
        }
        balance += amount;
        pendingAmount = -1;
        reversalStatus = STATUS_SUCCESS;
        Map<String, byte[]> result = emvTags(amount, bcd(Long.parseLong(today()), 3));
        result.put("DF31", hexToBytes("2000"));
        reversalTags = new HashMap<>(result);
        reversalTags.put("5A", cardNumberBcd());
        return concat(hexToBytes("00"), TlvUtils.encodeTlv(result, new String[] {"9F33", "9F37", "9F1E", "82",
                "9F1A", "9A", "DF31", "95", "9F36", "9F26", "9F10"}), hexToBytes("9000"));
    }

    private Map<String, byte[]> emvTags(long amount, byte[] date) {
        Map<String, byte[]> tags = new HashMap<>();
        byte[] unpredictable = new byte[4];
        random.nextBytes(unpredictable);
        // Random bytes here; an EMV card computes the cryptogram with its own key over the
        // transaction data.
        byte[] cryptogram = new byte[8];
        random.nextBytes(cryptogram);
        tags.put("9F26", cryptogram);
        tags.put("9F27", hexToBytes("80"));
        tags.put("9F10", hexToBytes("07010103A0A802010A010000000000"));
        tags.put("9F37", unpredictable);
        // Fixed here; an EMV card raises this transaction counter with every transaction.
        tags.put("9F36", hexToBytes("0012"));
        tags.put("95", hexToBytes("0000000000"));
        tags.put("9A", date);
        tags.put("9C", hexToBytes("60"));
        tags.put("9F02", bcd(amount, 6));
        tags.put("5F2A", hexToBytes("0156"));
        tags.put("82", hexToBytes("7C00"));
        tags.put("9F1A", hexToBytes("0156"));
        tags.put("9F03", bcd(0, 6));
        tags.put("9F33", hexToBytes("E0E1C8"));
        tags.put("9F34", hexToBytes("020300"));
        tags.put("9F35", hexToBytes("22"));
        tags.put("9F1E", serial.length() >= 8 ? serial.substring(serial.length() - 8).getBytes() : serial.getBytes());
        tags.put("84", hexToBytes("A000000333010106"));
        tags.put("9F09", hexToBytes("0030"));
        tags.put("9F41", hexToBytes("00000001"));
        return tags;
    }

    private byte[] cardNumberBcd() {
        String digits = cardNumber.length() % 2 == 0 ? cardNumber : cardNumber + "F";
        return hexToBytes(digits);
    }

    private static String today() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    private static byte[] bcd(long value, int length) {
        String digits = String.format("%0" + (length * 2) + "d", value);
        return hexToBytes(digits);
    }

    private static byte[] simpleTlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag, (byte) value.length}, value);
    }

    static byte[] hexToBytes(String hex) {
        return StringUtils.hexToBytes(hex);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
