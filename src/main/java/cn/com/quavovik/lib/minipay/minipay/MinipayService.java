/*
 * Runs a Bluetooth LE payment service that first sets up keys through an RSA-based handshake, then
 * wraps outgoing commands in encrypted, MAC-protected frames and publishes each device reply as a
 * local broadcast. startHandshake sends a hello frame. onResponse then moves handshakeStep through
 * 1 and 2: it sends an RSA-encrypted nonce, then checks the device's signature and derives the AES
 * session key, the MAC key and the starting sequence number. After that, sendEncrypted and
 * decryptResponse share sequenceNumber, and each advances it by one on success. sendFrame arms a
 * 30-second timer that onResponse and onDeviceDisconnected cancel.
 */
package cn.com.quavovik.lib.minipay.minipay;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cn.com.quavovik.lib.minipay.util.AesUtils;
import cn.com.quavovik.lib.minipay.util.ByteUtils;
import cn.com.quavovik.lib.minipay.util.Logger;
import cn.com.quavovik.lib.minipay.util.RandomUtils;
import cn.com.quavovik.lib.minipay.util.RsaUtils;
import cn.com.quavovik.lib.minipay.profile.BleProfileService;
import cn.com.quavovik.lib.minipay.profile.ProfileHandler;
import cn.com.quavovik.lib.minipay.profile.ProfileManager;

import com.draneza.Zyecb.R;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Timer;

import javax.crypto.SecretKey;

public class MinipayService extends BleProfileService implements ResponseListener {
    private final ProfileManager profileManager = new MinipayProfileManager(this);
    private MinipayProfileHandler profileHandler;

    private boolean handshaking;
    /**
     * Handshake progress: 1 while waiting for the reply to the hello frame, 2 while waiting for
     * the signed reply, 3 once the keys are set (handshaking is cleared at that same point).
     */
    private int handshakeStep = 0;
    /**
     * Built by hex-decoding RandomUtils output; only its first 10 bytes go into the key material
     * in step 2.
     */
    private byte[] sessionNonce;
    private PublicKey serverKey;
    private SecretKey sessionKey;
    private byte[] macKey;
    /**
     * Counter mixed into every MAC; it starts from the handshake key material and advances once
     * per sent frame and once per verified reply.
     */
    private BigInteger sequenceNumber;
    /**
     * Payload held back while a handshake runs, sent encrypted as soon as step 2 succeeds.
     */
    byte[] pendingData;
    boolean secureMode;
    boolean waitingResponse;
    /**
     * Last payload given to sendEncrypted, which retryHandshake queues again.
     */
    private byte[] lastPayload;
    /**
     * Armed by sendFrame with a 30-second TimeoutTask and replaced on every send.
     */
    Timer timeoutTimer;

    private final BroadcastReceiver disconnectReceiver = new DisconnectReceiver(this);

    @Override
    protected ProfileManager getBinder() {
        return profileManager;
    }

    @Override
    public void onResponse(byte[] data) {
        // stop waiting response
        waitingResponse = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (handshaking) {
            // Reply to the hello frame: its content is not read, only its arrival moves the
            // handshake on.
            if (handshakeStep == 1) {
                //Step 1: send Nonce
                try {
                    // The server certificate is loaded from the app assets each time step 1 runs.
                    InputStream in = getResources().getAssets().open("XCKJ.cer");
                    serverKey = RsaUtils.loadPublicKey(in);
                    in.close();
                    sessionNonce = ByteUtils.fromHex(RandomUtils.randomBytes(20));
                    byte[] encryptedNonce = RsaUtils.encrypt(sessionNonce, serverKey);
                    // A 5-byte header plus 128 bytes of RSA ciphertext; byte 4 holds 0x80, which
                    // is 128, the body length, in the same place sendEncrypted stores its body
                    // length.
                    byte[] frame = new byte[5 + 128];
                    frame[0] = (byte) 0x7A;
                    frame[1] = (byte) 0xB1;
                    frame[4] = (byte) 0x80;
                    System.arraycopy(encryptedNonce, 0, frame, 5, encryptedNonce.length);
                    // The step becomes 2 before sending, so the reply is routed to the signature
                    // check.
                    handshakeStep = 2;
                    sendFrame(frame);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (handshakeStep == 2) {
                //Step 2: Check sign
                try {
                    // Reply layout: 10 device bytes at offset 0 and a 128-byte signature at offset
                    // 10; keyIV is the first 10 nonce bytes followed by the 10 device bytes.
                    byte[] keyIV = new byte[20];
                    byte[] sign = new byte[128];
                    System.arraycopy(sessionNonce, 0, keyIV, 0, 10);
                    System.arraycopy(data, 0, keyIV, 10, 10);
                    System.arraycopy(data, 10, sign, 0, 128);
                    if (RsaUtils.verify(keyIV, serverKey, sign)) {
                        byte[] sessionKey16 = new byte[16];
                        macKey = new byte[16];
                        // Session key is keyIV[0..15] and MAC key is keyIV[4..19], so the two
                        // share 12 bytes.
                        System.arraycopy(keyIV, 0, sessionKey16, 0, 16);
                        sessionKey = AesUtils.toSecretKey(sessionKey16);
                        System.arraycopy(keyIV, 4, macKey, 0, 16);
                        byte[] lastEnc = new byte[16];
                        // Starting counter is keyIV[0..7] followed by keyIV[10..17], read by
                        // BigInteger as a signed big-endian number.
                        System.arraycopy(keyIV, 0, lastEnc, 0, 8);
                        System.arraycopy(keyIV, 10, lastEnc, 8, 8);
                        sequenceNumber = new BigInteger(lastEnc);
                        handshakeStep = 3;
                        secureMode = true;
                        handshaking = false;
                        // The command that triggered the handshake goes out as the first encrypted
                        // frame.
                        sendEncrypted(pendingData);
                        pendingData = null;
                    } else {
                        Logger.error("MinipayService", "Signature Error");
                        // A failed signature leaves handshaking set and reports error code 20000
                        // through onError.
                        onError("非法设备", 20000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (secureMode) {
                // Replies longer than 4 bytes are decrypted with their last 4 bytes left out;
                // shorter replies start a new handshake that resends lastPayload.
                if (data.length > 4) {
                    // This is null when the MAC does not match, and it is broadcast that way.
                    byte[] iv = decryptResponse(data, data.length - 4);
                    Intent broadcast = new Intent("cn.com.quavovik.lib.minipay.MINIPAY_APDU_RESPONSE");
                    broadcast.putExtra("cn.com.quavovik.lib.minipay.EXTRA_RESPONSE", iv);
                    LocalBroadcastManager.getInstance(MinipayService.this).sendBroadcast(broadcast);
                } else {
                    retryHandshake();
                }
            } else {
                // Before a secure session exists, reply bytes are broadcast unchanged.
                Intent broadcast = new Intent("cn.com.quavovik.lib.minipay.MINIPAY_APDU_RESPONSE");
                broadcast.putExtra("cn.com.quavovik.lib.minipay.EXTRA_RESPONSE", data);
                LocalBroadcastManager.getInstance(MinipayService.this).sendBroadcast(broadcast);
            }
        }
    }

    // Checks the 8-byte MAC over sequence number and ciphertext, then decrypts the length-prefixed payload
    protected byte[] decryptResponse(byte[] data, int length) {
        byte[] result = null;
        try {
            byte[] seqByteArray = sequenceNumber.toByteArray();
            // MAC input is the 16-byte counter followed by the ciphertext, which is length minus
            // the 8 trailing MAC bytes.
            byte[] macBytes = new byte[length + 16 - 8];
            // The counter is fitted to 16 bytes: longer arrays keep their last 16 bytes, shorter
            // ones are right-aligned after zero bytes, so a 9-byte counter fills offsets 7 to 15.
            if (seqByteArray.length > 16) {
                System.arraycopy(seqByteArray, seqByteArray.length - 16, macBytes, 0, 16);
            } else if (seqByteArray.length < 16) {
                System.arraycopy(seqByteArray, 0, macBytes, 16 - seqByteArray.length, seqByteArray.length);
            } else {
                System.arraycopy(seqByteArray, 0, macBytes, 0, seqByteArray.length);
            }
            System.arraycopy(data, 0, macBytes, 16, length - 8);
            byte[] macRespArray = new byte[8];
            System.arraycopy(data, length - 8, macRespArray, 0, 8);
            byte[] encrypted = AesUtils.encrypt(macBytes, macKey);
            String macResp = ByteUtils.toHex(macRespArray);
            // sendEncrypted sends the first 8 bytes of the AES output as the MAC
            String macAes = ByteUtils.toHex(Arrays.copyOf(encrypted, 8));
            if (macResp.equals(macAes)) {
                byte[] aesdata = new byte[length - 8];
                System.arraycopy(data, 0, aesdata, 0, length - 8);
                byte[] decryptBytes = AesUtils.decrypt(aesdata, sessionKey);
                // The plaintext starts with a 2-byte length; only that many following bytes are
                // returned.
                int resplen = ByteUtils.readShort(decryptBytes, 0);
                result = new byte[resplen];
                System.arraycopy(decryptBytes, 2, result, 0, resplen);
                // The counter advances only after a verified reply, so a MAC mismatch leaves it
                // unchanged.
                sequenceNumber = sequenceNumber.add(BigInteger.ONE);
            } else {
                Logger.error("SSS-decrypt", "MAC ERROR");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    @Override
    protected ProfileHandler createProfileHandler() {
        profileHandler = new MinipayProfileHandler(this);
        return profileHandler;
    }

    @Override
    protected void onClientBound() {
        cancelTimers();
    }

    @Override
    protected void onClientUnbound() {
        showStatus(R.string.app_name, 0);
    }

    @Override
    protected void onServiceReady() {

    }

    @Override
    public void onDeviceDisconnected() {
        // cancel all timeout timer
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        super.onDeviceDisconnected();
    }

    protected void sendFrame(final byte[] cmd) {
        // Each call replaces timeoutTimer with a new Timer whose task fires after 30000 ms unless
        // onResponse cancels it first.
        waitingResponse = true;
        timeoutTimer = new Timer("timeout");
        timeoutTimer.schedule(new TimeoutTask(this), 30000L);
        profileHandler.send(cmd);
    }

    protected void startHandshake() {
        handshaking = true;
        // Step 1 is set before sending, so the first reply is handled as the hello response.
        handshakeStep = 1;
        sendFrame(ByteUtils.fromHex("7AB0000000"));
    }

    protected void retryHandshake() {
        // Drops back to plain mode and queues lastPayload so it is sent again once the new
        // handshake completes.
        secureMode = false;
        pendingData = lastPayload;
        startHandshake();
    }

    // Frame layout: 5-byte header, encrypted length-prefixed payload, 8-byte MAC
    protected void sendEncrypted(final byte[] data) {
        // Kept so retryHandshake can resend this payload.
        lastPayload = data;
        try {
            byte[] seqByteArray = sequenceNumber.toByteArray();
            // The plaintext is a 2-byte length followed by the data, so 3 data bytes give 5
            // plaintext bytes before AES.
            byte[] impData = new byte[data.length + 2];
            ByteUtils.writeShort(data.length, impData, 0);
            System.arraycopy(data, 0, impData, 2, data.length);
            byte[] encryptedRequest = AesUtils.encrypt(impData, sessionKey);
            // MAC input has the same layout decryptResponse checks: the 16-byte counter, then the
            // ciphertext.
            byte[] mac = new byte[encryptedRequest.length + 16];
            if (seqByteArray.length > 16) {
                System.arraycopy(seqByteArray, seqByteArray.length - 16, mac, 0, 16);
            } else if (seqByteArray.length < 16) {
                System.arraycopy(seqByteArray, 0, mac, 16 - seqByteArray.length, seqByteArray.length);
            } else {
                System.arraycopy(seqByteArray, 0, mac, 0, seqByteArray.length);
            }
            System.arraycopy(encryptedRequest, 0, mac, 16, encryptedRequest.length);
            byte[] mac2 = AesUtils.encrypt(mac, macKey);
            // The frame is a 5-byte header, the ciphertext, then the first 8 bytes of the AES
            // output over the MAC input.
            byte[] key = new byte[5 + encryptedRequest.length + 8];
            key[0] = (byte) 0x7F;
            key[1] = (byte) 0xB2;
            // Byte 4 holds the body length: ciphertext plus 8 MAC bytes.
            key[4] = (byte) (encryptedRequest.length + 8);
            System.arraycopy(encryptedRequest, 0, key, 5, encryptedRequest.length);
            System.arraycopy(mac2, 0, key, key.length - 8, 8);
            // The counter advances before sending, so the reply is checked against the next value.
            sequenceNumber = sequenceNumber.add(BigInteger.ONE);
            sendFrame(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showStatus(int startStandby, int errorType) {

    }

    private void cancelTimers() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // register some app broadcast
        final IntentFilter filter = new IntentFilter();
        // ACTION_DISCONNECT comes through a context-wide receiver, unlike the local APDU response
        // broadcasts this service sends.
        filter.addAction("cn.com.quavovik.lib.minipay.ACTION_DISCONNECT");
        registerReceiver(disconnectReceiver, filter);
    }

    @Override
    public void onDestroy() {
        cancelTimers();
        unregisterReceiver(disconnectReceiver);
        super.onDestroy();
    }
}
