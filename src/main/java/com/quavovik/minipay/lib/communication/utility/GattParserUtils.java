/*
 * Formats GATT characteristic or descriptor values, or raw bytes, as dash-separated uppercase hex
 * with a (0x) prefix, returning an empty string for null or empty data.
 */
package com.quavovik.minipay.lib.communication.utility;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GattParserUtils{
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	
	public static String parse(BluetoothGattCharacteristic ch){
		return parse(ch.getValue());
	}
	
	public static String parse(BluetoothGattDescriptor de){	
		return parse(de.getValue());
	}
	
	public static String parse(byte[] data){
		if((data == null) || (data.length == 0))
			return "";

		// Each byte takes two digits, with a dash between bytes: {0x0A, 0xFF} fills 5 chars and
		// gives (0x) 0A-FF.
		final char[] hexChars = new char[data.length * 3 - 1];
		int v;
		for(int j = 0; j < data.length; j++){
			v = data[j] & 0xFF;
			hexChars[j * 3] = HEX_ARRAY[v >>> 4];
			hexChars[j * 3 + 1] = HEX_ARRAY[v & 0x0F];
			if(j != data.length - 1)
				hexChars[j * 3 + 2] = '-';
		}
			
		return "(0x) " + new String(hexChars);
	}	
}
