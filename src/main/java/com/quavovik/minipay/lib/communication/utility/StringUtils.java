package com.quavovik.minipay.lib.communication.utility;

import java.nio.charset.Charset;

/**
 * Hex, BCD, ASCII and byte-order conversions for terminal commands and answers.
 */
public class StringUtils {
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/** Upper-case hex of all bytes; "" for null. */
	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return "";
		}
		return bytesToHex(data, 0, data.length);
	}

	/** Upper-case hex of len bytes from offset. */
	public static String bytesToHex(byte[] data, int offset, int len) {
		char[] hexChars = new char[len * 2];
		for (int i = 0; i < len; i++) {
			// The mask drops the sign, so byte -1 becomes 255 and is written "FF".
			int v = data[offset + i] & 0xFF;
			hexChars[i * 2] = HEX_ARRAY[v >>> 4];
			hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/** Upper-case hex of the first len bytes. */
	public static String bytesToHexString(byte[] data, int len) {
		return bytesToHex(data, 0, len);
	}

	/** Logs the bytes as hex and returns that hex. */
	public static String printHexString(byte[] data) {
		String hex = bytesToHex(data);
		System.out.println(hex);
		return hex;
	}

	/** Bytes of a hex string (either case); an odd last digit is dropped. */
	public static byte[] hexToBytes(String hex) {
		// With an odd length the last digit is dropped, so "ABC" gives one byte 0xAB. A non-hex
		// character throws NumberFormatException.
		int len = hex.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/** The bytes as ASCII text; "" for null. */
	public static String bytesToAsciiString(byte[] data) {
		if (data == null) {
			return "";
		}
		return new String(data, Charset.forName("US-ASCII"));
	}

	/** Packed BCD, two digits a byte, as a number: 00 01 23 gives 123. */
	public static long bytesBCDToLong(byte[] data) {
		long value = 0;
		for (byte b : data) {
			// Nibbles are not checked: 0x1A counts as 1*10 + 10 = 20. At most 9 bytes (18 digits)
			// fit in a long.
			value = value * 100 + ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
		}
		return value;
	}

	/** Inserts sep after every count characters: ("12345678", 4, ' ') gives "1234 5678". */
	public static String formatStringSep(String text, int count, char sep) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			// count must be positive; zero throws ArithmeticException.
			if (i > 0 && i % count == 0) {
				sb.append(sep);
			}
			sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	public static void intToBigByte2(int value, byte[] data, int offset) {
		// Big-endian, using the low 16 bits only: 0x1234 gives 12 34.
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static int bigByte2ToInt(byte[] data, int offset) {
		// Unsigned: FF FF gives 65535.
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public static void intToLittleByte4(int value, byte[] data, int offset) {
		for (int i = 0; i < 4; i++) {
			// Little-endian: 0x12345678 gives 78 56 34 12.
			data[offset + i] = (byte) (value >> (8 * i));
		}
	}

	public static int littleByte4ToInt(byte[] data, int offset) {
		int value = 0;
		// The highest byte is read first, so the byte at offset ends up lowest.
		for (int i = 3; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}
