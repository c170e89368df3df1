/*
 * Frames APDUs for a BLE reader and exchanges them over two characteristics of one GATT service.
 * transmitApdu wraps the APDU in a 10-byte header, and sendNextPacket writes the result in chunks
 * of at most 20 bytes; each later chunk is started from onCharacteristicWrite. Replies arrive as
 * indications on the read characteristic. onCharacteristicIndicated reassembles them until the
 * length given in their header is reached, then passes the frame to onResponseReceived. The send
 * and receive buffers and offsets are shared fields, so a new transmitApdu replaces any pack still
 * being sent.
 */
package com.quavovik.minipay.lib.communication.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.quavovik.minipay.lib.communication.ble.profile.BleManager;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class MinipayBleManager extends BleManager<MinipayBleManagerCallbacks> {
    public static final String TAG = "MinipayDevice";
    
    /**
     * A peer counts as supported only when this service carries both characteristics below.
     */
    public static final UUID BCHJ_READER_SERVICE_UUID = UUID.fromString("CF1Af098-0DDB-4CE4-A078-68E779CD910E");
    private static final UUID BCHJ_WRITE_CHARACTERISTIC_UUID = UUID.fromString("3FA7b711-BB82-461C-A7DB-BF0FB131BDF2");
    private static final UUID BCHJ_READ_CHARACTERISTIC_UUID = UUID.fromString("11E6bd0d-7413-4C2F-908C-724DD3258F5C");

    /**
     * Both are looked up in isRequiredServiceSupported and set to null on disconnection.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic, mReadCharacteristic;
    /**
     * mSendingPack stays after sending so that a resend can start it again from offset 0.
     * mRecvingPack is non-null only while a response frame is partly received.
     */
    private byte[] mSendingPack, mRecvingPack;
    /**
     * mTryAgain counts resends of the current pack and is reset by transmitApdu.
     */
    private int mSendingOffset, mRecvingOffset, mTryAgain;

    public MinipayBleManager(final Context context) {
        super(context);
    }

    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    /**
     * Each call writes the next chunk and advances mSendingOffset; the next call comes from
     * onCharacteristicWrite, so writes go out strictly one after another. Example: a 45-byte pack
     * goes as 20, 20, then 5 bytes, and a fourth call does nothing: the pack stays for a resend.
     */
    private synchronized void sendNextPacket() {
        // Precondition: transmitApdu has already set mSendingPack.
        int remaining = mSendingPack.length - mSendingOffset;
        if (remaining > 0) {
            byte[] buffer;
            if (remaining > 20) {
                buffer = new byte[20]; // The pack is written in chunks of at most 20 bytes
            } else {
                buffer = new byte[remaining];
            }
            System.arraycopy(mSendingPack, mSendingOffset, buffer, 0, buffer.length);
            mWriteCharacteristic.setValue(buffer);
            mSendingOffset += buffer.length;
            writeCharacteristic(mWriteCharacteristic);
        }
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {
        @Override
        protected Queue<Request> initGatt(final BluetoothGatt gatt) {
            // The only setup step enables indications on the read characteristic found by
            // isRequiredServiceSupported, so that responses can arrive.
            final LinkedList<Request> requests = new LinkedList<>();
            requests.push(Request.newEnableIndicationsRequest(mReadCharacteristic));
            return requests;
        }

        @Override
        public boolean isRequiredServiceSupported(final BluetoothGatt gatt) {

            final BluetoothGattService readerService = gatt.getService(BCHJ_READER_SERVICE_UUID);
            boolean requiredServiceSupported = false;

            if (readerService != null) {
                // A missing write characteristic rejects the peer at once; otherwise the result
                // depends on the read characteristic.
                mWriteCharacteristic = readerService.getCharacteristic(BCHJ_WRITE_CHARACTERISTIC_UUID);
                if (mWriteCharacteristic == null) {
                    return false;
                }
                mReadCharacteristic = readerService.getCharacteristic(BCHJ_READ_CHARACTERISTIC_UUID);
                requiredServiceSupported = (mReadCharacteristic != null);
            }
            return requiredServiceSupported;
        }

        @Override
        public void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (BCHJ_READ_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();
                // Empty indications are ignored and leave any partial frame as it is.
                if (data.length == 0) {
                    return;
                }
                if (mRecvingPack == null) {
                    mRecvingOffset = 0;
                    // first packet: 10-byte header starting with 0x80, little-endian length at offset 1
                    if (data.length < 10 || data[0] != (byte) 0x80) {
                        return;
                    }
                    // A header-only indication with 0x51 at byte 7 sends the whole pack again from
                    // offset 0. Because transmitApdu resets mTryAgain to 0, two resends happen and
                    // the third such indication reports error 101.
                    if (data.length == 10 && data[7] == 0x51) {
                        if (mTryAgain >= 2) {
                            mCallbacks.onError("Bluetooth Error", 101);
                            return;
                        }
                        ++mTryAgain;
                        mSendingOffset = 0;
                        sendNextPacket();
                        return;
                    }

                    int length = StringUtils.littleByte4ToInt(data, 1);
                    // Lengths outside 0..2048 report error 102 and start no frame. A length of 0
                    // gives an empty array, which the completion check below delivers at once.
                    if (length < 0 || length > 2048) {
                        mCallbacks.onError("Bluetooth Error", 102);
                        return;
                    }
                    mRecvingPack = new byte[length];
                    // Example: a 20-byte first indication that announces 25 bytes copies 10 body
                    // bytes. A following 20-byte indication copies only the missing 15, and the
                    // bytes past the announced length are dropped.
                    int count = Math.min(data.length - 10, length);
                    System.arraycopy(data, 10, mRecvingPack, 0, count);
                    mRecvingOffset = count;
                } else {
                    int count = Math.min(data.length, mRecvingPack.length - mRecvingOffset);
                    System.arraycopy(data, 0, mRecvingPack, mRecvingOffset, count);
                    mRecvingOffset += count;
                }
                // Setting the buffer back to null makes the next indication parse as a new header.
                if (mRecvingOffset >= mRecvingPack.length) {
                    mCallbacks.onResponseReceived(mRecvingPack);
                    mRecvingPack = null;
                    mRecvingOffset = 0;
                }
            }
        }

        @Override
        protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (BCHJ_WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // Only writes on the write characteristic advance the pack, one chunk per
                // completed write.
                sendNextPacket();
            }
        }

        @Override
        protected void onDeviceDisconnected() {
            mWriteCharacteristic = null;
            mReadCharacteristic = null;
            // a response cut off by the disconnection is dropped, so the next one starts a new frame
            mRecvingPack = null;
        }
    };

    /**
     * Byte 0 is 0x6f, bytes 1 to 4 take apdu.length from StringUtils.intToLittleByte4, bytes 5 to
     * 9 are fixed, and the body starts at offset 10. Example: a 5-byte APDU makes a 15-byte pack
     * that goes out in one write.
     */
    public void transmitApdu(byte[] apdu) {
        mSendingPack = new byte[10 + apdu.length];
        mSendingPack[0] = 0x6f;
        StringUtils.intToLittleByte4(apdu.length, mSendingPack, 1);
        mSendingPack[5] = 0x0;
        mSendingPack[6] = 0x01;
        mSendingPack[7] = 0x0;
        mSendingPack[8] = 0x0;
        mSendingPack[9] = 0x0;
        System.arraycopy(apdu, 0, mSendingPack, 10, apdu.length);
        // Both counters restart, so this pack goes out from its first byte with a fresh resend
        // allowance.
        mSendingOffset = 0;
        mTryAgain = 0;
        sendNextPacket();
    }
}
