package com.lorvatix.mobile.sipcryptor;

/**
 * One cryptor of the native library: the handle under which it keeps the typed characters, the
 * key and the randoms of one keyboard.
 */
public final class SipCryptor {
    public final long handle;

    public SipCryptor() {
        // The native cryptor is created with this object, and its handle never changes.
        handle = SipCryptorJni.CreateSipCryptor();
    }
}
