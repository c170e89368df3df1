package com.quavovik.minipay.lib.communication.utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * TLV parsing and encoding; tags are keyed by their upper-case hex ("5A", "9F26", "01").
 */
public class TlvUtils {

	/**
	 * BER-TLV of length bytes from offset: multi-byte tags (low five bits all set) and lengths
	 * of the 81/82 forms. Values are byte arrays.
	 */
	@SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> parseTLV(byte[] data, int offset, int length) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		int end = offset + length;
		int pos = offset;
		while (pos < end) {
			int tagStart = pos;
			// If the low five bits are all set, more tag bytes follow, and each further byte with
			// bit 8 set means one more follows: 9F 26 is one tag.
			if ((data[pos++] & 0x1F) == 0x1F) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			String tag = StringUtils.bytesToHex(data, tagStart, pos - tagStart);
			// A length up to 0x7F is the byte itself; with 81 or 82 the next one or two bytes hold
			// it, so 81 05 gives 5.
			int len = data[pos++] & 0xFF;
			if (len > 0x80) {
				int count = len & 0x7F;
				len = 0;
				for (int i = 0; i < count; i++) {
					len = (len << 8) | (data[pos++] & 0xFF);
				}
			}
			byte[] value = new byte[len];
			System.arraycopy(data, pos, value, 0, len);
			pos += len;
			// A tag seen twice keeps its later value.
			map.put(tag, value);
		}
		return (HashMap<String, T>) map;
	}

	/**
	 * Simple TLV of the first length bytes: one-byte tag, one-byte length.
	 */
	@SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> parseSimpleTLV(byte[] data, int length) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		int pos = 0;
		// Parsing stops when fewer than two bytes remain for a tag and a length.
		while (pos + 1 < length) {
			String tag = StringUtils.bytesToHex(data, pos, 1);
			int len = data[pos + 1] & 0xFF;
			byte[] value = new byte[len];
			System.arraycopy(data, pos + 2, value, 0, len);
			pos += 2 + len;
			map.put(tag, value);
		}
		return (HashMap<String, T>) map;
	}

	/**
	 * BER-TLV of the given tags in the given order; tags the map lacks are left out.
	 */
	public static byte[] encodeTlv(Map<String, ?> map, String[] tags) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String tag : tags) {
			// Values must be byte arrays; any other type throws ClassCastException.
			byte[] value = (byte[]) map.get(tag);
			if (value == null) {
				continue;
			}
			byte[] tagBytes = StringUtils.hexToBytes(tag);
			out.write(tagBytes, 0, tagBytes.length);
			// Lengths use the shortest form: 0x7F as 7F, 0x80 as 81 80, 0x100 as 82 01 00.
			if (value.length > 0xFF) {
				out.write(0x82);
				out.write(value.length >> 8);
				out.write(value.length);
			} else if (value.length >= 0x80) {
				out.write(0x81);
				out.write(value.length);
			} else {
				out.write(value.length);
			}
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}
}
