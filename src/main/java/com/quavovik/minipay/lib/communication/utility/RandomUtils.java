/*
 * Builds random strings of uppercase hex digits of a requested length, drawing each digit
 * uniformly from HEXHCAR with a new Random for each call.
 */
package com.quavovik.minipay.lib.communication.utility;

import java.util.Random;

/**
 * <dl>
 * <dt>随机数工具类</dt>
 * <dl>
 * 输出指定长度的十六进制字串
 *
 */
public final class RandomUtils {

	/* 数字 */
	public static final String NUMBERCHAR = "0123456789";
	/* 字母 */
	public static final String LETTERCHAR = "abcdefghijkllmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/* 数字字母 */
	public static final String ALLCHAR = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/* 数字A-F */
	public static final String HEXHCAR = "0123456789ABCDEF";
	
	/**
	 * 返回指定长度的十六进制字串
	 * 
	 * @param length
	 *            生成的字串长度
	 * @return
	 */
	public static String generateHexString(int length) {
		StringBuffer charBuffer = new StringBuffer(); // 声明StringBuffer，放入随机生成的字符
		Random random = new Random(); // 声明Random，用于生成随机数
		// A length of zero or less skips the loop and returns an empty string; a length of 4 gives
		// four characters such as 3F0A.
		for (int i = 0; i < length; i++) { // 循环指定的次数
			charBuffer.append(HEXHCAR.charAt(random.nextInt(HEXHCAR.length())));
		}

		return charBuffer.toString();

	}
}
