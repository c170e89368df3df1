package com.lorvatix.mobile.sipkeyboard;

/**
 * Key labels of the complete keyboard and the highest id of a key that types its label. The
 * SYMBOL_ROW_* rows (ids 991-1026) hold digits and letters, the ROW_* rows (ids 1027-1058) the
 * symbols.
 */
final class KeyboardConstants {
    static final int SYMBOL_KEY_ID_LIMIT = 1058;
    static final int maxKeyId = 1058;

    /**
     * The four SYMBOL_ROW_* arrays hold 36 labels (10+10+9+7), ids 991-1026. The four ROW_* arrays
     * hold 32 (10+9+7+6), ids 1027-1058.
     */
    static final char[] SYMBOL_ROW_FOUR = "1234567890".toCharArray();
    static final char[] SYMBOL_ROW_THREE = "qwertyuiop".toCharArray();
    static final char[] SYMBOL_ROW_TWO = "asdfghjkl".toCharArray();
    static final char[] SYMBOL_ROW_ONE = "zxcvbnm".toCharArray();

    static final char[] ROW_ONE = "!@#$%^&*()".toCharArray();
    static final char[] ROW_TWO = "-_=+[]{}\\".toCharArray();
    static final char[] ROW_THREE = "|;:'\",.".toCharArray();
    static final char[] ROW_FOUR = "<>/?`~".toCharArray();
}
