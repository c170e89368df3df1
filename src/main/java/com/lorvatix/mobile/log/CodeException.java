package com.lorvatix.mobile.log;

/**
 * Error of the SIP keyboard and its cryptor, carrying a numeric code (e.g. 0xc0010003 when the
 * input is shorter than the minimum length).
 */
public class CodeException extends Exception {
    private final int code;

    public CodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Callers tell errors apart by this code, not by the message.
     */
    public int getCode() {
        return code;
    }
}
