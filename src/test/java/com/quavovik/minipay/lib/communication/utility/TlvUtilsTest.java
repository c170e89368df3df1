/*
 * Checks the TLV helpers against hand-built card answers. It covers BER-TLV parsing of two-byte
 * tags and a long-form length, re-encoding in a caller-given tag order, and one-byte simple TLV
 * values read as ASCII and BCD.
 */
package com.quavovik.minipay.lib.communication.utility;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

public class TlvUtilsTest {

    @Test
    public void berTlvParsesLongTagsAndLengthsAndEncodesInTheGivenOrder() {
        // status byte, 5A (odd digits, F-padded), 9F26, DF02 with an 81 length, then 9000
        StringBuilder long129 = new StringBuilder();
        for (int i = 0; i < 129; i++) {
            long129.append("AB");
        }
        // DF02 has the long-form length 8181: the first 81 says one length byte follows, and that
        // byte, 0x81, gives 129 value bytes, which is why the loop appends AB 129 times.
        byte[] response = StringUtils.hexToBytes("01" + "5A0A6217000012345678901F" + "9F26021122"
                + "DF028181" + long129 + "9000");
        // Starting at offset 1 skips the leading 01 byte, and response.length - 3 counts that byte
        // plus the two bytes of the closing 9000.
        HashMap<String, byte[]> tlv = TlvUtils.parseTLV(response, 1, response.length - 3);
        assertEquals("6217000012345678901F", StringUtils.bytesToHex(tlv.get("5A")));
        assertEquals("1122", StringUtils.bytesToHex(tlv.get("9F26")));
        assertEquals(129, tlv.get("DF02").length);

        // order as asked, missing tags left out, long values with an 81 length
        assertEquals("9F260211225A0A6217000012345678901F",
                StringUtils.bytesToHex(TlvUtils.encodeTlv(tlv, new String[] {"9F26", "9F10", "5A"})));
        assertEquals("DF028181" + long129,
                StringUtils.bytesToHex(TlvUtils.encodeTlv(tlv, new String[] {"DF02"})));
    }

    @Test
    public void simpleTlvHasOneByteTagsAndLengths() {
        // Tag 01 holds 414243, the ASCII for ABC, and tag 02 holds six BCD bytes, 000000012345,
        // which read back as 12345.
        byte[] response = StringUtils.hexToBytes("0103414243" + "0206000000012345" + "9000");
        HashMap<String, byte[]> tlv = TlvUtils.parseSimpleTLV(response, response.length - 2);
        assertEquals("ABC", StringUtils.bytesToAsciiString(tlv.get("01")));
        assertEquals(12345, StringUtils.bytesBCDToLong(tlv.get("02")));
    }
}
