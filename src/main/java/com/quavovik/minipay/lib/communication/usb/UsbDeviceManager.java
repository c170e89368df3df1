/*
 * Connects to one specific USB smart-card reader and exchanges CCID-wrapped APDUs with it, either
 * in plain form or over a channel that is encrypted and protected by a MAC. getInstance creates
 * one shared instance. openDevice must then succeed before any send or receive, because those use
 * the connection and endpoints it stores: it finds the device by vendor and product id, claims its
 * smart-card interface, picks bulk endpoints and powers the card on. transmitSecureApdu sets up
 * the secure channel on first use. An RSA-protected exchange of random bytes, checked by a
 * signature, yields a 3DES key, a MAC key and a 16-byte counter, and both sendSecureData and
 * decryptSecureResponse advance that counter.
 */
package com.quavovik.minipay.lib.communication.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quavovik.minipay.lib.communication.utility.DESUtils;
import com.quavovik.minipay.lib.communication.utility.RSAUtils;
import com.quavovik.minipay.lib.communication.utility.RandomUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Iterator;

import javax.crypto.SecretKey;

public class UsbDeviceManager {
    public static boolean isUsb = false;
    private static final int TIMEOUT = 10000;
    private static UsbDeviceManager usbDeviceManager = null;
    private static UsbManager mUsbManager;
    private static Context mContext;
    public static boolean isConnect = false;
    private final String TAG = " UsbDeviceManager ";
    /**
     * enumerateDevice accepts only a device with exactly this vendor and product id pair.
     */
    private final int VendorID = 8212;
    private final int ProductID = 8209;
    private UsbEndpoint mEndpointIn;
    private UsbDeviceConnection mUsbConnection;
    private UsbDevice mUsbDevice;
    private UsbEndpoint mEndpointOut;
    private UsbInterface mUsbInterface;

    /**
     * Slot and CCID sequence number used in the CCID message headers.
     */
    private byte mSlot = 0;
    /**
     * getSeq advances this each time a message is built, so every message sent here gets the next
     * sequence number.
     */
    private byte mCcidSeq = 0;

    /**
     * Secure channel state.
     */
    private byte[] mSendApdu;
    /**
     * Plain APDU waiting for the secure channel; setupSecureChannel sends it once the keys are
     * derived.
     */
    private byte[] mPendingApdu;
    private byte[] mMacKey;
    /**
     * Counter mixed into every MAC. It advances after each secured send and after each response
     * whose MAC matches, so both ends must stay in step.
     */
    private BigInteger mSeq;
    private PublicKey mPublicKey;
    private SecretKey mEncryptKey;
    private byte[] mAppRandom;

    private String mSerial;

    /**
     * Holds 1 while the opening exchange runs, 2 once the random bytes have been encrypted and
     * sent, and 3 once the keys are derived.
     */
    private int mSecureState = 0;

    private boolean mSecureChannel;


    private boolean mSetupingSecure;

    private int flag;

    // just find interface class 0x0b(smart card)
    private boolean findInterface() {
        // Keeps the first interface with the smart-card class, subclass 0 and protocol 0. Returns
        // false when no device is chosen or no interface matches.
        boolean isRet = false;
        if (mUsbDevice != null) {
            for (int i = 0; i < mUsbDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mUsbDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID &&
                        usbInterface.getInterfaceSubclass() == 0x00 &&
                        usbInterface.getInterfaceProtocol() == 0x00) {
                    isRet = true;
                    mUsbInterface = usbInterface;
                    break;
                }
            }
        }
        return isRet;
    }

    /**
     * Only the first call's Context is kept, and the UsbManager is fetched from it; contexts
     * passed to later calls are ignored.
     */
    public static UsbDeviceManager getInstance(Context context) {
        if (usbDeviceManager == null) {
            mContext = context;
            usbDeviceManager = new UsbDeviceManager();
            mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbDeviceManager;
    }

    /**
     * Sends power off, power on and set parameters in that order, reading one reply into a fresh
     * Ccid after each send. A negative transfer result stops the chain. The reply contents are not
     * checked.
     */
    private void pownerOn() {

        Ccid ccidMessage = new Ccid();
        ccidMessage.pownerOff();
        // Slot and sequence are set after the message is built, because setCCIDData zeroes header
        // bytes 5 and 6.
        ccidMessage.setCCIDSlot(getSlot());
        ccidMessage.setCCIDSeq(getSeq());

        int ret = 0;
        ret = sendData(ccidMessage.getOutBuffer(),
                ccidMessage.getOutBufferLen());

        if (ret > -1) {
            ccidMessage = new Ccid();

            ret = recvData(ccidMessage.getInBuffer(), Ccid.MAX_BUFFER_LEN);
            if (ret > -1) {
                ccidMessage = new Ccid();
                ccidMessage.pownerOn();
                ccidMessage.setCCIDSlot(getSlot());
                ccidMessage.setCCIDSeq(getSeq());
                ret = sendData(ccidMessage.getOutBuffer(),
                        ccidMessage.getOutBufferLen());

                if (ret > -1) {
                    ccidMessage = new Ccid();

                    ret = recvData(ccidMessage.getInBuffer(), Ccid.MAX_BUFFER_LEN);
                    if (ret > -1) {
                        ccidMessage = new Ccid();
                        ccidMessage.setParam();
                        ccidMessage.setCCIDSlot(getSlot());
                        ccidMessage.setCCIDSeq(getSeq());
                        ret = sendData(ccidMessage.getOutBuffer(),
                                ccidMessage.getOutBufferLen());

                        if (ret > -1) {
                            ccidMessage = new Ccid();

                            ret = recvData(ccidMessage.getInBuffer(), Ccid.MAX_BUFFER_LEN);
                            if (ret > -1) {

                            }
                        }

                    }
                }
            }
        }
    }

    private boolean setInterface() {
        boolean isRet = false;
        if (mUsbManager != null) {
            UsbDeviceConnection conn = null;
            // USB permission must already be held; without it no connection is made and this
            // returns false.
            if (mUsbManager.hasPermission(mUsbDevice)) {
                conn = mUsbManager.openDevice(mUsbDevice);
            }
            if (conn != null) {
                // Passing true lets Android detach a kernel driver from the interface. If the
                // claim fails, the connection is closed and nothing is stored.
                if (conn.claimInterface(mUsbInterface, true)) {
                    mUsbConnection = conn;
                    isRet = true;
                } else {
                    conn.close();
                }
            }
        }
        return isRet;
    }

    private boolean setUsbEndpoint() {
        UsbEndpoint epIn = null;
        UsbEndpoint epOut = null;
        boolean isRet = false;
        // This reads over the new connection, so setInterface must have succeeded first.
        mSerial = mUsbConnection.getSerial();

        for (int i = 0; i < mUsbInterface.getEndpointCount(); i++) {
            UsbEndpoint curEp = mUsbInterface.getEndpoint(i);
            // Only bulk endpoints count, and if several share a direction the last one found wins.
            if (curEp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (curEp.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = curEp;
                } else {
                    epIn = curEp;
                }
            }
        }

        if (epOut != null && epIn != null) {
            String ret = "";

            if (epOut != null)
                ret += " epOut";
            if (epIn != null)
                ret += "";

            isRet = true;
            mEndpointOut = epOut;
            mEndpointIn = epIn;
        }

        return isRet;
    }

    /**
     * Expects rawData to be ciphertext followed by an 8-byte MAC, with len covering both. The MAC
     * input is the 16-byte counter followed by the ciphertext. A shorter counter array is
     * right-aligned behind leading zeros, and a longer one keeps its last 16 bytes. Example: len
     * 24 gives 16 bytes of ciphertext, a 32-byte MAC input, and the MAC at bytes 16 to 23.
     */
    protected byte[] decryptSecureResponse(byte[] rawData, int len) {
        byte[] resultData = null;
        try {
            byte[] seq = mSeq.toByteArray();
            byte[] seqbuf = new byte[len + 16 - 8];

            if (seq.length > 16) {
                System.arraycopy(seq, seq.length - 16, seqbuf, 0, 16);
            } else if (seq.length < 16) {
                System.arraycopy(seq, 0, seqbuf, 16 - seq.length, seq.length);
            } else {
                System.arraycopy(seq, 0, seqbuf, 0, seq.length);
            }

            System.arraycopy(rawData, 0, seqbuf, 16, len - 8);

            byte[] recvmac = new byte[8];
            System.arraycopy(rawData, len - 8, recvmac, 0, 8);
            byte[] locmac = DESUtils.DES_CBC_MAC_8(seqbuf, mMacKey);
            String locMacHex = StringUtils.bytesToHex(locmac);
            String recMacHex = StringUtils.bytesToHex(recvmac);
            // Only on a match is the ciphertext decrypted and the counter advanced. A mismatch
            // leaves the counter unchanged and returns null.
            if (recMacHex.equals(locMacHex)) {
                byte[] encBuf = new byte[(len - 8)];
                System.arraycopy(rawData, 0, encBuf, 0, len - 8);

                byte[] decBuf = DESUtils.DES3_ECB_decrypt(encBuf, mEncryptKey);
                // The plaintext starts with a 2-byte big-endian length, and the real data follows
                // it.
                int resultLen = StringUtils.bigByte2ToInt(decBuf, 0);
                resultData = new byte[resultLen];
                System.arraycopy(decBuf, 2, resultData, 0, resultLen);
                mSeq = mSeq.add(BigInteger.ONE);
            } else {
                // MAC mismatch: no result.
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultData;
    }

    /**
     * Picks the first device in the system list that has the expected ids; any exception is
     * printed and reported as false.
     */
    public boolean enumerateDevice() {
        if (mUsbManager == null)
            return false;

        boolean bRet = false;
        try {
            Iterator<UsbDevice> iterator = mUsbManager.getDeviceList().values().iterator();
            while (iterator.hasNext()) {
                UsbDevice item = iterator.next();
                if (item.getVendorId() == VendorID && item.getProductId() == ProductID) {
                    bRet = true;
                    mUsbDevice = item;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * Returns the current value and then advances it. Byte arithmetic carries 127 on to -128, so
     * read as unsigned bytes the numbers run 0 to 255 and then start over.
     */
    public byte getSeq() {
        byte retSeq = mCcidSeq;
        if (mCcidSeq == 0xFF) {
            mCcidSeq = 0x00;
        } else {
            mCcidSeq++;
        }
        return retSeq;
    }

    public byte getSlot() {
        return mSlot;
    }

    public UsbDevice getmUsbDevice() {
        return mUsbDevice;
    }

    /**
     * Each step needs the one before it. Only when all four succeed is the card powered on and
     * both static flags set. A failure clears isConnect but leaves isUsb as it was.
     */
    public boolean openDevice() {
        boolean bRet = false;
        if (enumerateDevice()) {
            if (findInterface()) {
                if (setInterface()) {
                    if (setUsbEndpoint()) {
                        bRet = true;
                        pownerOn();
                        isConnect = true;
                        isUsb = true;

                    }
                }
            }
        }
        if (!bRet) {
            isConnect = false;
        }

        return bRet;

    }

    /**
     * Blocks for at most TIMEOUT, 10 seconds, and returns the number of bytes read, or a negative
     * value on failure.
     */
    public int recvData(byte[] readBuffer, int len) {
        return mUsbConnection.bulkTransfer(mEndpointIn, readBuffer, len, TIMEOUT);
    }

    /**
     * Reads one CCID reply and drops its 10-byte header, which is 20 hex characters. It then hands
     * the rest to decryptSecureResponse with a length that leaves out the final 4 bytes. Example:
     * 34 payload bytes give len 30, so bytes 0 to 21 are ciphertext and bytes 22 to 29 the MAC.
     */
    public byte[] recvData() {
        byte[] decData = null;
        // receive a packet.
        Ccid ccidMessage = new Ccid();
        recvData(ccidMessage.getInBuffer(), Ccid.MAX_BUFFER_LEN);

        String recvString = ccidMessage.getRevBufferString();

        // skip the CCID header (two hex characters per byte)
        recvString = recvString.substring(2 * Ccid.CMD_FORMAT_DATA_START, recvString.length());
        try {
            decData = decryptSecureResponse(StringUtils.hexToBytes(recvString), StringUtils.hexToBytes(recvString).length - 4);
        } catch (Exception e) {

        }
        return decData;
    }

    /**
     * Returns the whole reply as received, including the 10-byte CCID header, with no decryption.
     */
    public byte[] recvDataChannel() {
        // receive a packet.
        Ccid ccidMessage = new Ccid();
        recvData(ccidMessage.getInBuffer(), Ccid.MAX_BUFFER_LEN);

        String recvString = ccidMessage.getRevBufferString();
        return StringUtils.hexToBytes(recvString);

    }

    /**
     * Unlike transmitApdu, this sends the bytes exactly as given, with no CCID header added.
     */
    public int sendData(byte[] writeBuffer, int len) {
        return mUsbConnection.bulkTransfer(mEndpointOut, writeBuffer, len, TIMEOUT);
    }

    public void sendData(String send_cmd) {

    }

    /**
     * Prefixes the APDU with its length and encrypts it with 3DES ECB, then computes the MAC over
     * the 16-byte counter plus the ciphertext. It sends a 5-byte header, the ciphertext and the
     * 8-byte MAC inside a CCID data block. Example: a 16-byte ciphertext gives a 29-byte frame
     * with byte 4 set to 24.
     */
    public void sendSecureData(byte[] apdu) {
        mPendingApdu = apdu;
        try {
            byte[] seq = mSeq.toByteArray();
            byte[] cmdBuf = new byte[(apdu.length + 2)];
            // 2-byte big-endian length prefix followed by the APDU
            StringUtils.intToBigByte2(apdu.length, cmdBuf, 0);

            System.arraycopy(apdu, 0, cmdBuf, 2, apdu.length);
            byte[] enc = DESUtils.DES3_ECB_encrypt(cmdBuf, mEncryptKey);
            byte[] seqbuf = new byte[(enc.length + 16)];

            if (seq.length > 16) {
                System.arraycopy(seq, seq.length - 16, seqbuf, 0, 16);
            } else if (seq.length < 16) {
                System.arraycopy(seq, 0, seqbuf, 16 - seq.length, seq.length);
            } else {
                System.arraycopy(seq, 0, seqbuf, 0, seq.length);
            }

            System.arraycopy(enc, 0, seqbuf, 16, enc.length);

            byte[] mac = DESUtils.DES_CBC_MAC_8(seqbuf, mMacKey);

            byte[] frame = new byte[(enc.length + 5 + 8)];
            frame[0] = (byte) 0x7F;
            frame[1] = (byte) 0xB2;
            frame[2] = 0;
            frame[3] = 0;
            // Only the low 8 bits of the ciphertext-plus-MAC length fit in this byte.
            frame[4] = (byte) (enc.length + 8);
            System.arraycopy(enc, 0, frame, 5, enc.length);
            System.arraycopy(mac, 0, frame, frame.length - 8, 8);

            // The counter advances before the send, so decryptSecureResponse checks the reply
            // against the incremented value.
            mSeq = mSeq.add(BigInteger.ONE);

            transmitApdu(frame);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * mPendingApdu must already be set, as transmitSecureApdu does, because the last step sends
     * it. Sends an opening command and discards its reply. It then encrypts the app random bytes
     * with an RSA key read from an app asset and sends them in a 133-byte frame: 5 header bytes
     * and 128 bytes of ciphertext.
     */
    protected void setupSecureChannel() {
        mSetupingSecure = true;
        mSecureState = 1;

        transmitApdu(StringUtils.hexToBytes(""));
        recvDataChannel();
        try {
            mPublicKey = RSAUtils.loadPublicKey(mContext.getResources().getAssets().open(""));

            mAppRandom = StringUtils.hexToBytes(RandomUtils.generateHexString(20));

            byte[] encBuf = RSAUtils.encryptData(mAppRandom, mPublicKey);

            byte[] frame = new byte[133];
            frame[0] = (byte) 0x7A;
            frame[1] = (byte) 0xB1;
            frame[2] = 0;
            frame[3] = 0;
            frame[4] = (byte) 0x80;

            System.arraycopy(encBuf, 0, frame, 5, encBuf.length);

            mSecureState = 2;

            transmitApdu(frame);

        } catch (Exception e) {
            e.printStackTrace();
            // Setup stops here on any failure, leaving mSetupingSecure true and mSecureState at 1
            // or 2.
            return;
        }
        byte[] rData = recvDataChannel();
        try {
            String rawData = StringUtils.bytesToHex(rData);
            // Drops the 10-byte CCID header (20 hex characters) and the last 2 bytes, which leaves
            // 10 card random bytes followed by a 128-byte signature.
            rawData = rawData.substring(20, (rawData.length() - 4));

            byte[] answer = StringUtils.hexToBytes(rawData);
            byte[] random2 = new byte[20];
            byte[] sign = new byte[128];

            // The signed value is the first 10 app random bytes followed by the 10 card random
            // bytes.
            System.arraycopy(mAppRandom, 0, random2, 0, 10);
            System.arraycopy(answer, 0, random2, 10, 10);

            System.arraycopy(answer, 10, sign, 0, 128);
            // If the signature check fails, nothing is derived, the channel stays off and
            // mSecureState stays at 2.
            if (RSAUtils.verify(random2, mPublicKey, sign)) {
                byte[] key1 = new byte[16];
                mMacKey = new byte[16];
                // The three values overlap: the 3DES key is bytes 0 to 15 of random2, the MAC key
                // bytes 4 to 19, and the counter bytes 0 to 7 then 10 to 17, read as a signed
                // big-endian number.
                System.arraycopy(random2, 0, key1, 0, 16);

                mEncryptKey = DESUtils.toDES3Key(key1);
                System.arraycopy(random2, 4, mMacKey, 0, 16);

                byte[] seq = new byte[16];
                System.arraycopy(random2, 0, seq, 0, 8);
                System.arraycopy(random2, 10, seq, 8, 8);

                mSeq = new BigInteger(seq);
                mSecureState = 3;
                mSecureChannel = true;
                mSetupingSecure = false;

                sendSecureData(mPendingApdu);
                mPendingApdu = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps the bytes in a data-block message, sends it on the bulk OUT endpoint and returns the
     * transfer result, which is negative on failure. The reply is not read here.
     */
    public int transmitApdu(byte[] apduCommand) {
        Ccid message = new Ccid();
        message.setCCIDData(Ccid.CMD_TYPE_XFR_BLOCK, apduCommand.length, apduCommand);
        message.setCCIDSlot(getSlot());
        message.setCCIDSeq(getSeq());

        return mUsbConnection.bulkTransfer(mEndpointOut,
                message.getOutBuffer(),
                message.getOutBufferLen(), TIMEOUT);
    }



    /**
     * When the channel is up, the APDU goes straight to sendSecureData. Otherwise it is held in
     * mPendingApdu and sent at the end of setup, but only if setup succeeds.
     */
    public void transmitSecureApdu(String apduCommandString) {

        if (mSecureChannel) {
            sendSecureData(StringUtils.hexToBytes(apduCommandString));
        } else {
            mPendingApdu = StringUtils.hexToBytes(apduCommandString);
            setupSecureChannel();
        }
    }
}
