/*
 * Provides DES and triple-DES helpers: ECB encryption and decryption under a key built by
 * toDES3Key, and an 8-byte MAC using single-DES halves of a 16-byte key. Encryption and MAC pad by
 * appending 0x80 then zeros up to the next 8-byte boundary, while decryption returns the padding
 * along with the plaintext.
 */
package com.quavovik.minipay.lib.communication.utility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DESUtils {
	public static byte[] DES3_ECB_decrypt(byte[] data, SecretKey sk) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {		
		// With NoPadding the data length must be a multiple of 8, or doFinal throws
		// IllegalBlockSizeException.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		
		cipher.init(Cipher.DECRYPT_MODE, sk);
		
		return cipher.doFinal(data);
	}
	
	public static byte[] DES3_ECB_encrypt(byte[] data, SecretKey sk) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sk);
		// There is always at least one padding byte: 5 bytes give one block, 8 give two, and empty
		// input gives one block starting with 0x80.
		int times = (data.length + 8) / 8;
		byte[] plain = new byte[times * 8];
		System.arraycopy(data, 0, plain, 0, data.length);
		plain[data.length] = (byte)0x80;
		
		return cipher.doFinal(plain);
	}

	public static byte[] DES_CBC_MAC_8(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		DESKeySpec dks = new DESKeySpec(key);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
		SecretKey sk = skf.generateSecret(dks);
				
		IvParameterSpec ivp = new IvParameterSpec(new byte[8]);
		int times = (data.length + 8) / 8;
		byte[] plain = new byte[times * 8];
		System.arraycopy(data, 0, plain, 0, data.length);
		plain[data.length] = (byte)0x80;
	
		//Encrypt in CBC Mode
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		// CBC runs under the first 8 key bytes with a zero IV, and only the last cipher block is
		// used afterwards.
		cipher.init(Cipher.ENCRYPT_MODE, sk, ivp);
		byte[] cbc_result = cipher.doFinal(plain);

		//Decrypt the last block just encrypted
		dks = new DESKeySpec(key, 8);
		sk = skf.generateSecret(dks);
		cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sk);
		byte[] lastdec = cipher.doFinal(cbc_result, (cbc_result.length - 8), 8);

		//Encrypt result of the last decryption
		sk = skf.generateSecret(new DESKeySpec(key));
		cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sk);
		return cipher.doFinal(lastdec);	
	}
	
	public static SecretKey toDES3Key(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException
	{				
		byte[] deskey = new byte[24];
		System.arraycopy(key, 0, deskey, 0, key.length);
				
		// A 16-byte key gets its first 8 bytes copied to the end, giving K1 K2 K1; a key over 24
		// bytes makes the copy above throw.
		if(key.length == 16)
			System.arraycopy(key, 0, deskey, 16, 8);
					
		DESedeKeySpec spec = new DESedeKeySpec(deskey);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");

		return factory.generateSecret(spec);
	}
}
