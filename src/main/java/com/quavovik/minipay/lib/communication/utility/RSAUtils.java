/*
 * Wraps JCA RSA operations: PKCS#1 v1.5 encryption with a public key, loading that key from an
 * X.509 certificate stream, and SHA1withRSA signature checks. Each method prints the exceptions it
 * catches and returns null or false instead of throwing, so callers must check the result.
 */
package com.quavovik.minipay.lib.communication.utility;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

public final class RSAUtils {

    /**
     * RSA encryption
     */
    public static byte[] encryptData(byte[] data, java.security.PublicKey key) {
        try {
            // PKCS#1 v1.5 padding limits data to the key size in bytes minus 11, for example 245
            // bytes for a 2048-bit key; longer input fails and yields null.
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PublicKey loadPublicKey(InputStream publicKeyStream) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Only the public key of the first certificate read from the stream is kept.
            Certificate certificate = cf.generateCertificate(publicKeyStream);
            return certificate.getPublicKey();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean verify(byte[] data, PublicKey publicKey, byte[] signedData) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");

            signature.initVerify(publicKey);
            signature.update(data);

            // A false result covers both a signature that does not match and any of the caught
            // failures.
            return signature.verify(signedData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return false;
    }


}
