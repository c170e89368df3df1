/*
 * Builds outgoing CCID messages and parses incoming ones. Each message is a 10-byte header
 * followed by a payload. setCCIDData fills the header and payload of a fixed 4096-byte output
 * buffer, and setCCIDSlot and setCCIDSeq then patch bytes 5 and 6. For replies, callers read the
 * message into the array from getInBuffer and then use the getters, which take the payload length
 * from header bytes 1 to 4. One length field is shared by the output side and the input side.
 */
package com.quavovik.minipay.lib.communication.usb;

import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Ccid {
    private static final String TAG = "Message";
    private static final int CMD_HEADER_SIZE = 10;
    private static final int CMD_DATA_LEN_SIZE = 4;
    public static final int MAX_BUFFER_LEN = 4096;
    public static final int CMD_FORMAT_TYPE = 0;
    public static final int CMD_FORMAT_DATA_LEN = 1;
    /**
     * Header bytes 7, 8 and 9 carry different fields depending on the message type, so several of
     * these indices share a value. For example, byte 9 is read as the chain parameter of a reply,
     * and setCCIDLevelParam writes its level parameter there.
     */
    public static final int CMD_FORMAT_CHAIN_PARAM = 9;
    public static final int CMD_FORMAT_SLOT = 5;
    public static final int CMD_FORMAT_CLOCK_STATUS = 9;
    public static final int CMD_FORMAT_PROTOCOL_NUM = 9;
    public static final int CMD_FORMAT_SPECIFIC = 9;
    public static final int CMD_FORMAT_SEQ = 6;
    public static final int CMD_FORMAT_STAUS = 7;
    public static final int CMD_FORMAT_ERROR = 8;
    public static final int CMD_FORMAT_BWI = 7;
    public static final int CMD_FORMAT_LEVEL_PARAM = 8;
    public static final int CMD_FORMAT_DATA_START = 10;
    public static final int CMD_TYPE_POWNER_ON = 0x62;
    public static final int CMD_TYPE_POWNER_OFF = 0x63;
    public static final int CMD_TYPE_GET_SLOT_STAUS = 0x65;
    public static final int CMD_TYPE_RESET_PARAM = 0x6D;
    public static final int CMD_TYPE_GET_PARAM = 0x6C;
    public static final int CMD_TYPE_ICC_CLOCK = 0x6E;
    public static final int CMD_TYPE_SET_PARAM = 0x61;
    public static final int CMD_TYPE_XFR_BLOCK = 0x6F;
    public static final int CMD_TYPE_MECHANICAL = 0x71;
    public static final int CMD_TYPE_ABORT = 0x72;
    public static final int CMD_TYPE_SDRANDCF = 0x73;
    public static final int CMD_TYPE_SECURE = 0x69;
    public static final int CMD_TYPE_T0_APDU = 0x6A;
    public static final int CMD_TYPE_ESCAPE = 0x6B;
    public static final int CMD_LEVEL_PARAM_00 = 0x00;
    public static final int CMD_LEVEL_PARAM_01 = 0x01;
    public static final int CMD_LEVEL_PARAM_02 = 0x02;
    public static final int CMD_LEVEL_PARAM_03 = 0x03;
    public static final int CMD_LEVEL_PARAM_10 = 0x10;
    public static final int RSP_CHAIN_PARAM_00 = 0x00;
    public static final int RSP_CHAIN_PARAM_01 = 0x01;
    public static final int RSP_CHAIN_PARAM_02 = 0x02;
    public static final int RSP_CHAIN_PARAM_03 = 0x03;
    public static final int RSP_CHAIN_PARAM_10 = 0x10;
    public static final int RSP_TYPE_DATA_BLOCK = 0x80;
    public static final int RSP_TYPE_SLOT_STATUS = 0x81;
    public static final int RSP_TYPE_PARAM = 0x82;
    public static final int RSP_TYPE_ESCAPE = 0x83;
    /**
     * Total message length, header plus payload. setCCIDData sets it, and getInBufferLen and the
     * in-buffer string methods overwrite it. getOutBufferLen is therefore only valid if none of
     * those ran after the last setCCIDData.
     */
    private int mBufferDataLen = 0;
    /**
     * The caller fills this array through getInBuffer, usually with a bulk read; this class never
     * writes to it.
     */
    private byte[] mInBuffer = new byte[MAX_BUFFER_LEN];
    private final ByteBuffer mOutBuffer = ByteBuffer.allocate(MAX_BUFFER_LEN);

    public Ccid() {
        mOutBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mBufferDataLen = 0;
    }

    /**
     * Decodes the payload length from bytes 1 to 4 of either buffer, first mapping each signed
     * byte to 0..255. Example: bytes 05 01 00 00 become lenBytes [0,0,1,5] and give 1*256+5 = 261.
     * A null buffer gives 0.
     */
    private int getBufferDataLen(byte[] buffer) {
        int data_len = 0;
        if (buffer != null) {
            // the length field is little-endian; reverse it before summing
            int[] lenBytes = new int[CMD_DATA_LEN_SIZE];
            for (int i = 0; i < CMD_DATA_LEN_SIZE; i++) {
                int cache = buffer[i + 1];
                cache = (cache < 0) ? cache + 256 : cache;
                lenBytes[(CMD_DATA_LEN_SIZE - i - 1)] = cache;
            }
            for (int i = 0; i < CMD_DATA_LEN_SIZE; i++) {
                data_len = (data_len * 256) + lenBytes[i];
            }
        }
        return data_len;
    }

    public void getBalance() {
        // Builds, without sending, a data-block message with a 5-byte all-zero payload; slot and
        // sequence still have to be set.
        byte[] data = new byte[5];
        setCCIDData(CMD_TYPE_XFR_BLOCK, 5, data);
    }

    public int getCCIDChainParam() {
        // The byte is widened with its sign, so values 0x80 and above come back negative.
        return mInBuffer[CMD_FORMAT_CHAIN_PARAM];
    }

    public int getCCIDDataLen(boolean isRevBuffer) {
        if (isRevBuffer)
            return getBufferDataLen(mInBuffer);
        else
            return getBufferDataLen(mOutBuffer.array());
    }

    public byte getCCIDSeq() {
        return mInBuffer[CMD_FORMAT_SEQ];
    }

    public byte getCCIDSlot() {
        return mInBuffer[CMD_FORMAT_SLOT];
    }

    public byte getCCIDType(boolean isRevBuffer) {
        if (isRevBuffer)
            return mInBuffer[CMD_FORMAT_TYPE];
        else
            return mOutBuffer.get(CMD_FORMAT_TYPE);
    }

    public byte[] getInBuffer() {
        return mInBuffer;
    }

    /**
     * Copies the payload that follows the 10-byte header. A length field of 0 returns null rather
     * than an empty array. A length above 4086 runs past the array and throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] getInBufferData() {
        int dataLen = getBufferDataLen(mInBuffer);
        byte[] outBuff = null;
        if (dataLen > 0) {
            outBuff = new byte[dataLen];
            for (int i = 0; i < dataLen; i++)
                outBuff[i] = mInBuffer[CMD_FORMAT_DATA_START + i];
        }
        return outBuff;
    }

    public int getInBufferLen() {
        // Also stores the result in the shared length field, which the string methods use as their
        // byte count.
        mBufferDataLen = getBufferDataLen(mInBuffer) + CMD_FORMAT_DATA_START;
        return mBufferDataLen;
    }

    public String getInBufferString() {
        // This must run first, because it refreshes mBufferDataLen from the received header, and
        // that value limits how many bytes are printed.
        getInBufferLen();
        String buffer = "";
        if (mInBuffer != null) {
            buffer = "";
            for (int i = 0; i < mBufferDataLen; i++) {
                buffer += String.valueOf(mInBuffer[i]);
                buffer += ",";
            }

            buffer = StringUtils.bytesToHexString(
                    mInBuffer, mBufferDataLen);
            return buffer;
        } else
            return "null";
    }

    public byte[] getOutBuffer() {
        return mOutBuffer.array();
    }

    public int getOutBufferLen() {
        return mBufferDataLen;
    }

    /**
     * The returned text lists the first mBufferDataLen bytes of the output buffer as signed
     * decimal values, each followed by a comma. For example, a power-on message starts
     * "98,0,0,0,0,".
     */
    public String getOutBufferString() {
        String buffer = "";
        if (mOutBuffer != null) {
            byte[] ret = mOutBuffer.array();
            buffer = StringUtils.bytesToHexString(
                    ret, mBufferDataLen);


            if (ret != null) {
                buffer = "";
                for (int i = 0; i < mBufferDataLen; i++) {
                    buffer += String.valueOf(ret[i]);
                    buffer += ",";
                }
                return buffer;
            }
        }
        return "null";
    }

    /**
     * Gives the same hex output as getInBufferString, but returns null rather than "null" when the
     * in-buffer is missing.
     */
    public String getRevBufferString() {
        getInBufferLen();
        String buffer = null;
        if (mInBuffer != null) {
            buffer = StringUtils.bytesToHexString(
                    mInBuffer, mBufferDataLen);
        }

        return buffer;
    }

    public void pownerOff() {
        // Header-only message of type 0x63 with a total length of 10; pownerOn below does the same
        // with type 0x62.
        setCCIDData(CMD_TYPE_POWNER_OFF, 0, null);
    }

    public void pownerOn() {
        setCCIDData(CMD_TYPE_POWNER_ON, 0, null);
    }

    /**
     * Writes the type at byte 0, dataLen little-endian at bytes 1 to 4, and zeros at bytes 5 to 9,
     * so slot and sequence must be set afterwards. The dataLen payload bytes then follow from
     * offset 10. Example: type 0x6F with dataLen 5 gives 6F 05 00 00 00 00 00 00 00 00, then the
     * five payload bytes, and a stored length of 15. buffer may be null only when dataLen is 0. A
     * total above 4096 makes the absolute put throw IndexOutOfBoundsException.
     */
    public void setCCIDData(int cmdType, int dataLen, byte[] buffer) {
        int length = CMD_HEADER_SIZE + dataLen;
        // Create buffer
        for (int i = 0; i < length; i++) {
            if (i == CMD_FORMAT_TYPE)
                mOutBuffer.put(i, (byte) (cmdType & 0xFF));
            else if (i >= CMD_FORMAT_DATA_LEN && i < CMD_FORMAT_DATA_LEN + CMD_DATA_LEN_SIZE)
                mOutBuffer.put(i, (byte) (dataLen >> (8 * (i - CMD_FORMAT_DATA_LEN))));
            else if (i >= CMD_HEADER_SIZE)
                mOutBuffer.put(i, buffer[i - CMD_HEADER_SIZE]);
            else
                mOutBuffer.put(i, (byte) 0);
        }
        mBufferDataLen = length;

    }
    public void setCCIDLevelParam(int levelParam) {
        // Writes header byte 9 and clears the first payload byte, but leaves the stored message
        // length unchanged.
        mOutBuffer.put(CMD_FORMAT_LEVEL_PARAM + 1, (byte) levelParam);
        mOutBuffer.put(CMD_FORMAT_DATA_START, (byte) 0x00);

    }

    public void setCCIDSeq(byte seq) {
        mOutBuffer.put(CMD_FORMAT_SEQ, seq);
    }

    public void setCCIDSlot(byte slot) {
        mOutBuffer.put(CMD_FORMAT_SLOT, slot);
    }

    public void setParam() {
        // Builds a set-parameters message with a 7-byte all-zero payload; the caller still has to
        // set slot and sequence.
        byte[] data = new byte[7];
        setCCIDData(CMD_TYPE_SET_PARAM, 7, data);
    }

}
