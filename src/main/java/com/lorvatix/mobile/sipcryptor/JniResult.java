package com.lorvatix.mobile.sipcryptor;

/**
 * Answer of a SipCryptorJni call: an error code (0 on success) and the call's string or boolean
 * result.
 */
public final class JniResult {
    private final int errorCode;
    private final String stringResult;
    private final boolean boolResult;

    /**
     * Only this package creates results. Callers check getErrorCode() before using the others.
     */
    JniResult(int errorCode, String stringResult, boolean boolResult) {
        this.errorCode = errorCode;
        this.stringResult = stringResult;
        this.boolResult = boolResult;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getStringResult() {
        return stringResult;
    }

    public boolean getBoolResult() {
        return boolResult;
    }
}
