package com.quavovik.minipay.lib.business.utility;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds what the tasks send: the bank's request headers and the terminal's load commands.
 */
public class ParseUtils {

    /**
     * Headers of every bank request: who asks, and the access token the sign-in gave.
     */
    public static HashMap<String, String> getHeaderMap(String userId, String accessToken) {
        HashMap<String, String> headers = new HashMap<String, String>();
        // A null id or token is sent as an empty string, so a missing token still yields "Bearer
        // ".
        headers.put("userId", userId == null ? "" : userId);
        headers.put("Authorization", "Bearer " + (accessToken == null ? "" : accessToken));
        return headers;
    }

    /**
     * A new transaction id: 8 random bytes as 16 upper-case hex characters, so that the card keeps
     * it as bytes (tag DF02) and gives back the same text.
     */
    public static String getUuid() {
        // The dashes are removed before cutting, so all 16 characters are hex digits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase(Locale.US);
    }

    /**
     * Load start (7AA2): amount in fen as 6 bytes BCD, date yyMMdd and time HHmmss as 3 bytes BCD
     * each, then the transaction id.
     */
    public static String getApduStart(String tranAmt, String date, String time, String uuid) {
        // The amount is padded to 12 digits, so "100" gives 000000000100; a longer amount is kept
        // whole. With a 6-digit date, a 6-digit time and a 16-character id, data is 40 hex digits,
        // which is 20 bytes.
        String data = leftPad(tranAmt, 12) + date + time + uuid;
        return "7AA20000" + lc(data) + data;
    }

    /**
     * Load write (7AA4): hands the bank's issuer script (hex) to the card.
     */
    public static String getTransriptApdu(String tranScript) {
        return "7AA40000" + lc(tranScript) + tranScript;
    }

    private static String lc(String hexData) {
        // Lc is the number of data bytes: 40 hex digits give "14". Two hex digits hold at most 255
        // bytes.
        return String.format("%02X", hexData.length() / 2);
    }

    private static String leftPad(String digits, int length) {
        StringBuilder sb = new StringBuilder();
        // Nothing is added when digits already has length characters or more.
        for (int i = digits.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}
