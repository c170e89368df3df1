/*
 * Serializable holder for a BLE device's name and MAC address, both plain strings set and read
 * without checks, so either may be null.
 */
package com.draneza.Zyecb.bean;

import java.io.Serializable;

public class BleBean implements Serializable{

	private String bleName;
	private String bleMac;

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
