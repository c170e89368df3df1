/*
 * Replacement (stubs/) for the SIP keyboard maker's native cryptor library, which no registry
 * serves; written from its callers (SipBox, SipKeyBoard, SipKeyboardView). Each handle keeps its
 * typed characters, an optional match expression, the server random, the public key chosen by index
 * and a fresh 16-byte client random. Contract with the bank:
 * - key index 0: the RSA-1024 public key made for this project (X.509 DER, Base64 below);
 * - encrypted client random: Base64(RSA/ECB/PKCS1Padding(public key, client random));
 * - encrypted value (type 2): Base64(AES/ECB/PKCS5Padding(key, UTF-8 typed text)), key = first 16
 *   bytes of SHA-256(client random || UTF-8 server random).
 * Base64 is standard, without line breaks.
 */
package com.lorvatix.mobile.sipcryptor;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SipCryptorJni {
    private static final String PUBLIC_KEY_0 = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNUEIonmR5qVy9F6aHo4zVipBWRyzc"
            + "wgmCfUvS98U/YEvQiUnau2djaTIJq6DAgojf6E5/o4oW4fXEBU/9RJp7q6JsPW9ELQ/VqpttZNQ/5pyRYYiSND3j2eEe"
            + "Axsy6IsLoc5AR+Q9ZXIhibj3z8n+iYvQ+qQAJIWCixh/Ido5SwIDAQAB";
    private static final int VALUE_TYPE_AES = 2;
    private static final int ERROR_HANDLE = 0xc0010001;
    private static final int ERROR_PARAMETER = 0xc0010002;
    private static final int ERROR_NOT_MATCH = 0xc0010004;
    private static final int ERROR_NO_KEY = 0xc0010005;
    private static final int ERROR_NO_SERVER_RANDOM = 0xc0010006;
    private static final int ERROR_CRYPTO = 0xc0010007;

    private static final Map<Long, Cryptor> cryptors = new HashMap<Long, Cryptor>();
    private static long lastHandle;

    private static final class Cryptor {
        final StringBuilder input = new StringBuilder();
        final byte[] clientRandom = new byte[16];
        Pattern match;
        String serverRandom;
        PublicKey publicKey;
    }

    public static synchronized long CreateSipCryptor() {
        Cryptor cryptor = new Cryptor();
        new SecureRandom().nextBytes(cryptor.clientRandom);
        cryptors.put(++lastHandle, cryptor);
        return lastHandle;
    }

    public static synchronized JniResult InsertCharacter(long handle, String character) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null || character == null) {
            return error(cryptor == null ? ERROR_HANDLE : ERROR_PARAMETER);
        }
        cryptor.input.append(character);
        return ok(null, false);
    }

    public static synchronized JniResult DeleteCharacter(long handle) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null) {
            return error(ERROR_HANDLE);
        }
        if (cryptor.input.length() > 0) {
            cryptor.input.setLength(cryptor.input.length() - 1);
        }
        return ok(null, false);
    }

    public static synchronized JniResult ClearAllCharacters(long handle) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null) {
            return error(ERROR_HANDLE);
        }
        cryptor.input.setLength(0);
        return ok(null, false);
    }

    public static synchronized JniResult SetMatchReg(long handle, String regex) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null) {
            return error(ERROR_HANDLE);
        }
        try {
            cryptor.match = Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            return error(ERROR_PARAMETER);
        }
        return ok(null, false);
    }

    public static synchronized JniResult SetServerRandom(long handle, String random) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null) {
            return error(ERROR_HANDLE);
        }
        cryptor.serverRandom = random;
        return ok(null, false);
    }

    public static synchronized JniResult SetPublicKeyToEncrypt(long handle, int index) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null || index != 0) {
            return error(cryptor == null ? ERROR_HANDLE : ERROR_PARAMETER);
        }
        try {
            cryptor.publicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_0, Base64.DEFAULT)));
        } catch (GeneralSecurityException e) {
            return error(ERROR_CRYPTO);
        }
        return ok(null, false);
    }

    public static synchronized JniResult GetEncryptedClientRandom(long handle) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null || cryptor.publicKey == null) {
            return error(cryptor == null ? ERROR_HANDLE : ERROR_NO_KEY);
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, cryptor.publicKey);
            return ok(Base64.encodeToString(cipher.doFinal(cryptor.clientRandom), Base64.NO_WRAP), false);
        } catch (GeneralSecurityException e) {
            return error(ERROR_CRYPTO);
        }
    }

    public static synchronized JniResult GetEncryptedValue(long handle, int valueType) {
        Cryptor cryptor = cryptors.get(handle);
        if (cryptor == null || valueType != VALUE_TYPE_AES) {
            return error(cryptor == null ? ERROR_HANDLE : ERROR_PARAMETER);
        }
        if (cryptor.serverRandom == null) {
            return error(ERROR_NO_SERVER_RANDOM);
        }
        String text = cryptor.input.toString();
        if (cryptor.match != null && !cryptor.match.matcher(text).matches()) {
            return error(ERROR_NOT_MATCH);
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(cryptor.clientRandom);
            byte[] key = Arrays.copyOf(digest.digest(cryptor.serverRandom.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] value = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return ok(Base64.encodeToString(value, Base64.NO_WRAP), false);
        } catch (GeneralSecurityException e) {
            return error(ERROR_CRYPTO);
        }
    }

    public static synchronized JniResult CheckInputValueMatch(long handle, long otherHandle) {
        Cryptor cryptor = cryptors.get(handle);
        Cryptor other = cryptors.get(otherHandle);
        if (cryptor == null || other == null) {
            return error(ERROR_HANDLE);
        }
        return ok(null, cryptor.input.toString().equals(other.input.toString()));
    }

    private static JniResult ok(String stringResult, boolean boolResult) {
        return new JniResult(0, stringResult, boolResult);
    }

    private static JniResult error(int code) {
        return new JniResult(code, null, false);
    }
}
