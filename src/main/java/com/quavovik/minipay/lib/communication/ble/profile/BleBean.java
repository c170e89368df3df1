/*
 * Serializable holder for a BLE device's name and MAC address strings, with plain accessors and no
 * checks.
 */
package com.quavovik.minipay.lib.communication.ble.profile;

import java.io.Serializable;

public class BleBean implements Serializable {
	private String bleName,bleMac;
	
	public String getBleMac() {
		return bleMac;
	}
	public String getBleName() {
		return bleName;
	}
	public void setBleMac(String bleMac) {
		this.bleMac = bleMac;
	}
	public void setBleName(String bleName) {
		this.bleName = bleName;
	}
	
}
