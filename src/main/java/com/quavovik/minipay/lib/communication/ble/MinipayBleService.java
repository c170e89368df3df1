/*
 * Runs a bound Android service that sends APDUs to a BLE device through MinipayBleManager and
 * broadcasts each response locally as MINIPAY_APDU_RESPONSE with the bytes in EXTRA_RESPONSE.
 * Plain APDUs go straight out. Secure APDUs first need a two-step handshake: the app's random is
 * RSA-encrypted with the public key of a bundled certificate, and the device answers with its own
 * random and a signature. From these, 3DES encryption and MAC keys and a sequence counter are
 * derived. onResponseReceived drives the handshake through mSecureState 1, 2 and 3 and also
 * unwraps secure replies. mBusy is set on each send and cleared on each response.
 */
package com.quavovik.minipay.lib.communication.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quavovik.minipay.lib.communication.ble.profile.BleManager;
import com.quavovik.minipay.lib.communication.ble.profile.BleProfileService;
import com.quavovik.minipay.lib.communication.utility.DESUtils;
import com.quavovik.minipay.lib.communication.utility.RSAUtils;
import com.quavovik.minipay.lib.communication.utility.RandomUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class MinipayBleService extends BleProfileService implements MinipayBleManagerCallbacks {
	private static final String TAG = "MinipayService";
	private MinipayBleManager mManager;

	@Override
	protected BleManager<MinipayBleManagerCallbacks> initializeManager() {
		// The manager is kept in a field because sendApdu writes every outgoing APDU through it.
		mManager = new MinipayBleManager(this);
		return mManager;
	}

	private final BleProfileService.LocalBinder mBinder = new MinipayBinder();

	@Override
	protected LocalBinder getBinder() {
		return mBinder;
	}

	/**
	 * Clients call this binder instead of the service, so the three transmit paths and the busy
	 * flag are its whole API.
	 */
	public class MinipayBinder extends LocalBinder {
		public boolean isBusy() {
			return mBusy;
		}

		public void transmitApdu(String apdu) {
			transmitApdu(StringUtils.hexToBytes(apdu));
		}

		public void transmitApdu(byte[] apdu) {
			sendApdu(apdu);
		}

		/**
		 * Without an established channel, the APDU is parked in mPendingApdu and the handshake
		 * starts; it is sent only after the signature check in state 2 passes. There is one
		 * pending slot, so a second call before that point replaces the first APDU and restarts
		 * the handshake.
		 */
		public void transmitSecureApdu(String apdu) {
			if (mSecureChannel == true) {
				sendSecureApdu(StringUtils.hexToBytes(apdu));
			}else {
				mPendingApdu = StringUtils.hexToBytes(apdu);
				setupSecureChannel();
			}
		}

	}

	/**
	 * These four values are set together when the handshake succeeds; sendSecureApdu and
	 * decryptSecureResponse read them all.
	 */
	private SecretKey mEncryptKey;
	private byte[] mMacKey;
	private byte[] mAppRandom;
	/**
	 * Sequence counter included in every MAC. It goes up once per secure send and once per
	 * verified reply, so both ends must stay in step.
	 */
	private BigInteger mSeq;

	private final static int NOTIFICATION_ID = 200;
	private final static int OPEN_ACTIVITY_REQ = 0;
	private final static int DISCONNECT_REQ = 1;
	public final static String EXTRA_RESPONSE = "cn.com.quavovik.lib.minipay.EXTRA_RESPONSE";
	public static final String MINIPAY_APDU_RESPONSE = "cn.com.quavovik.lib.minipay.MINIPAY_APDU_RESPONSE";
	public static final String ACTION_DISCONNECT = "cn.com.quavovik.lib.minipay.ACTION_DISCONNECT";
	/**
	 * Passed to onError as the code: a failed handshake signature uses ERROR_SIGNATURE, and
	 * exceptions use 0.
	 */
	public static final int ERROR_SIGNATURE = 20000;
	public static final int ERROR_TIMEOUT = 20001;
	/**
	 * mSetupingSecure is true from setupSecureChannel until step 2 finishes or fails, and while it
	 * is set, every response is treated as a handshake reply.
	 */
	private boolean mBusy, mSecureChannel, mSetupingSecure;
	/**
	 * mSendingApdu holds the last plaintext sent securely, so reSetupSecureChannel can queue it
	 * again after the channel is lost.
	 */
	private byte[] mSendingApdu, mPendingApdu;




	@Override
	public void onCreate() {
		super.onCreate();
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_DISCONNECT);
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mDisconnectActionBroadcastReceiver, filter);
	}

	@Override
	protected void onServiceStarted() {
		// do nothing
	}

	@Override
	protected void onRebind() {
		// do nothing
	}

	@Override
	protected void onUnbind() {
		// do nothing
	}

	@Override
	public void onDestroy() {
		// unregister the broadcast receivers
		unregisterReceiver(mDisconnectActionBroadcastReceiver);
		super.onDestroy();
	}


	@Override
	public void onResponseReceived(byte[] response) {
		mBusy = false;
		if (mSetupingSecure == true) {
			// State 1 answers the fixed opening APDU; its content is not read, it only triggers
			// sending the encrypted app random.
			if (mSecureState == 1) {
				try {
					mPublicKey = RSAUtils.loadPublicKey(getResources().getAssets().open("XCKJ.cer"));
					mAppRandom = StringUtils.hexToBytes(RandomUtils.generateHexString(20));
					byte[] encryptedRandom = RSAUtils.encryptData(mAppRandom, mPublicKey);
					// Five header bytes plus a 128-byte slot. The Lc byte 0x80 is 128, and the
					// arraycopy below throws if the ciphertext is longer than 128 bytes.
					byte[] apdu = new byte[5+128];
					apdu[0] = 0x7A;
					apdu[1] = (byte) 0xB1;
					apdu[2] = 0x0;
					apdu[3] = 0x0;
					apdu[4] = (byte) 0x80;
					System.arraycopy(encryptedRandom, 0, apdu, 5, encryptedRandom.length);
					mSecureState = 2;
					sendApdu(apdu);
				} catch (IOException e) {
					e.printStackTrace();
					mSetupingSecure = false;
					onError(e.toString(), 0);
				}
			}else if (mSecureState == 2) {
				try {
					// response: 10 bytes device random followed by a 128 byte signature
					byte[] rands = new byte[20];
					byte[] signature = new byte[128];
					// Only the first 10 bytes of the app random are used. rands holds app bytes
					// 0-9 followed by device bytes 10-19, and the signature must cover exactly
					// these 20 bytes.
					System.arraycopy(mAppRandom, 0, rands, 0, 10);
					System.arraycopy(response, 0, rands, 10, 10);
					System.arraycopy(response, 10, signature, 0, 128);
					if (RSAUtils.verify(rands, mPublicKey, signature)) {
						byte[] encryptKey = new byte[16];
						mMacKey = new byte[16];
						// The keys overlap: the encryption key is rands[0..15], the MAC key is
						// rands[4..19], and the sequence is rands[0..7] followed by rands[10..17],
						// read as a signed 16-byte big-endian number.
						System.arraycopy(rands, 0, encryptKey, 0, 16);
						mEncryptKey = DESUtils.toDES3Key(encryptKey);
						System.arraycopy(rands, 4, mMacKey, 0, 16);
						byte[] tmpSeq = new byte[16];
						System.arraycopy(rands, 0, tmpSeq, 0, 8);
						System.arraycopy(rands, 10, tmpSeq, 8, 8);
						mSeq = new BigInteger(tmpSeq);
						mSecureState = 3;
						mSecureChannel = true;
						mSetupingSecure = false;
						// Sends the APDU parked by transmitSecureApdu or reSetupSecureChannel now
						// that the keys exist.
						sendSecureApdu(mPendingApdu);
						mPendingApdu = null;
					}else {
						onError("", ERROR_SIGNATURE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mSetupingSecure = false;
					onError(e.toString(), 0);
				} 
			}
		}else {
			if (mSecureChannel == true){
				// A secure reply of 4 bytes or fewer is taken as the channel being lost: the
				// handshake is run again and the last secure APDU is re-sent.
				if (response.length > 4) {
					// The trailing 4 bytes are excluded. For example, a 30-byte reply gives len
					// 26: bytes 0-17 are ciphertext, 18-25 are the MAC, and 26-29 are ignored.
					byte[] decryptedAPDU = decryptSecureResponse(response, response.length-4);
					Intent responseIntent = new Intent(MINIPAY_APDU_RESPONSE);
					responseIntent.putExtra(EXTRA_RESPONSE, decryptedAPDU);
					LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
				}else {
					reSetupSecureChannel();
				}
			}else {
				Intent responseIntent = new Intent(MINIPAY_APDU_RESPONSE);
				responseIntent.putExtra(EXTRA_RESPONSE, response);
				LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
			}

		}
	}

	protected void sendApdu(byte[] apdu) {
		mBusy = true;
		mManager.transmitApdu(apdu);
	}

	/**
	 * Frames the data as a 2-byte big-endian length plus the data, encrypts it with 3DES-ECB, and
	 * MACs the 16-byte sequence followed by the ciphertext. It then sends 7F B2 00 00 Lc, the
	 * ciphertext and the 8-byte MAC.
	 */
	protected void sendSecureApdu(byte[] plainData) {
		this.mSendingApdu = plainData;
		try {
			byte[] seqByte = mSeq.toByteArray();
			byte[] enDatas = new byte[plainData.length+2];
			StringUtils.intToBigByte2(plainData.length, enDatas, 0);
			System.arraycopy(plainData, 0, enDatas, 2, plainData.length);
			byte[] encryptedDatas = DESUtils.DES3_ECB_encrypt(enDatas, mEncryptKey);
			// MAC input: 16 byte sequence number followed by the encrypted data
			byte[] seqBytes = new byte[16+encryptedDatas.length];
			// Forces the sequence to exactly 16 bytes: longer arrays keep their last 16 bytes, and
			// shorter ones are left-padded with zeros. For example, a sequence of 1 gives {0x01},
			// which lands at index 15.
			if (seqByte.length > 16) {
				System.arraycopy(seqByte, seqByte.length-16, seqBytes, 0, 16);
			}else if(seqByte.length < 16){
				System.arraycopy(seqByte, 0, seqBytes, 16-seqByte.length, seqByte.length);
			}else {
				System.arraycopy(seqByte, 0, seqBytes, 0, seqByte.length);
			}
			System.arraycopy(encryptedDatas, 0, seqBytes, 16, encryptedDatas.length);
			byte[] macData = DESUtils.DES_CBC_MAC_8(seqBytes, mMacKey);
			byte[] sendingData = new byte[5+encryptedDatas.length+8];
			sendingData[0] = 0x7F;
			sendingData[1] = (byte) 0xB2;
			sendingData[2] = 0x0;
			sendingData[3] = 0x0;
			// Lc is one byte, so only the low 8 bits of ciphertext length plus 8 survive the cast.
			sendingData[4] = (byte) (encryptedDatas.length+8);
			System.arraycopy(encryptedDatas, 0, sendingData, 5, encryptedDatas.length);
			System.arraycopy(macData, 0, sendingData, sendingData.length-8, 8);
			// Incremented after the MAC is computed, so the reply is checked against the next
			// value.
			mSeq = mSeq.add(BigInteger.ONE);
			sendApdu(sendingData);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected void setupSecureChannel() {
		mSetupingSecure = true;
		mSecureState = 1;//setup start
		// Starts state 1 with a fixed APDU; the reply is handled in onResponseReceived.
		sendApdu(StringUtils.hexToBytes("7AB0000000"));

	}

	protected void reSetupSecureChannel() {
		mSecureChannel = false;
		mPendingApdu = mSendingApdu;
		setupSecureChannel();
	}
	private PublicKey mPublicKey;

	private int mSecureState = 0;
	/**
	 * Disconnects, or stops the service when not connected, on ACTION_DISCONNECT
	 */
	private final BroadcastReceiver mDisconnectActionBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (isConnected()) {
				getBinder().disconnect();
			} else
				stopSelf();
		}
	};
	/**
	 * Checks the MAC over the current sequence and the ciphertext, comparing hex strings. Only on
	 * a match does it decrypt, strip the 2-byte length prefix and advance the sequence. A MAC
	 * mismatch or any exception returns null, and the caller broadcasts that null.
	 */
	protected byte[] decryptSecureResponse(byte[] response, int len) {
		byte[] returnData = null;
		try {
			byte[] seqByte = mSeq.toByteArray();
			byte[] seqBytes = new byte[16+len-8];
			if (seqByte.length > 16) {
				System.arraycopy(seqByte, seqByte.length-16, seqBytes, 0, 16);
			}else if(seqByte.length < 16){
				System.arraycopy(seqByte, 0, seqBytes, 16-seqByte.length, seqByte.length);
			}else {
				System.arraycopy(seqByte, 0, seqBytes, 0, seqByte.length);
			}
			System.arraycopy(response, 0, seqBytes, 16, len-8);
			// the last 8 bytes of the data are the MAC
			byte[] macData = new byte[8];
			System.arraycopy(response, len-8, macData, 0, 8);
			byte[] macDataCal = DESUtils.DES_CBC_MAC_8(seqBytes, mMacKey);
			if (StringUtils.bytesToHex(macData).equals(StringUtils.bytesToHex(macDataCal))) {
				returnData = new byte[len-8];
				System.arraycopy(response, 0, returnData, 0, len-8);
				returnData = DESUtils.DES3_ECB_decrypt(returnData, mEncryptKey);
				int returnLen = StringUtils.bigByte2ToInt(returnData, 0);
				byte[] returnData2 = new byte[returnLen];
				System.arraycopy(returnData, 2, returnData2, 0, returnLen);
				returnData = returnData2;
				mSeq = mSeq.add(BigInteger.ONE);
			}else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			returnData = null;
		}
		return returnData;
	}

}
