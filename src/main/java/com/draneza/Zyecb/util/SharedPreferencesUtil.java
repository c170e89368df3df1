/*
 * Saves and reads small app settings in private SharedPreferences files. "BLE" holds a device name
 * and MAC, "DUF_ADDR" holds a DFU-mode Bluetooth address, and "USERINFO" holds user ID, client ID
 * and access token. "USERINFO_FIRST" and "USERINFO_FIRST_BOC" each hold a first-login flag. Every
 * method opens its file by name into the shared sp field before using it, so the methods can be
 * called in any order. Writes use commit, which blocks until the value is written.
 */
package com.draneza.Zyecb.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.draneza.Zyecb.bean.BleBean;
import com.draneza.Zyecb.bean.UserInfo;

public class SharedPreferencesUtil {

	private Context context;
	/**
	 * Holds only the file opened by the most recent call, because every method reassigns it, so
	 * its value between calls carries no meaning.
	 */
	private SharedPreferences sp;

	public SharedPreferencesUtil(Context context) {
		this.context = context;
	}

	public void clearBle() {
		sp = context.getSharedPreferences("BLE", context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	public void clearDfu_bt_address(){
		sp = context.getSharedPreferences("DUF_ADDR", context.MODE_PRIVATE);
		sp.edit().clear().commit();		
		
	}
	
	/**
	 * Clears only the "USERINFO" file; the BLE data, the DFU address and both first-login flags
	 * stay in place.
	 */
	public void clearUserInfo() {
		sp = context.getSharedPreferences("USERINFO", context.MODE_PRIVATE);
		sp.edit().clear().commit();
	}

	/**
	 * Always returns a new BleBean, even when nothing was saved, in which case both name and MAC
	 * are null. Callers must check the fields, not the bean.
	 */
	public BleBean getBleBean() {
		BleBean bleBean = new BleBean();
		sp = context.getSharedPreferences("BLE", context.MODE_PRIVATE);
		bleBean.setBleMac(sp.getString("bleMac", null));
		bleBean.setBleName(sp.getString("bleName", null));
		return bleBean;
	}
	
	/**
	 * 获取dfu模式下的蓝牙地址
	 * @return
	 */
	public String getDfu_bt_address(){
		sp = context.getSharedPreferences("DUF_ADDR", context.MODE_PRIVATE);
		return sp.getString("bt_address", null);		

	}

	/**
	 * 获取登录状态
	 * 
	 * @return
	 */
	public boolean getFirstLoginStatus() {
		// Defaults to true when the flag was never written or its file was cleared. Within this
		// class it only changes through setFirstLoginStatus, which stores false, and clearUserInfo
		// does not reset it.
		sp = context.getSharedPreferences("USERINFO_FIRST",
				context.MODE_PRIVATE);
		return sp.getBoolean("first_login_status", true);
	}

	/**
	 * 获取登录状态
	 * 
	 * @return
	 */
	public boolean getFirstLoginStatus_boc() {
		// Works like getFirstLoginStatus but uses its own file, so the two flags are set and read
		// independently.
		sp = context.getSharedPreferences("USERINFO_FIRST_BOC",
				context.MODE_PRIVATE);
		return sp.getBoolean("first_login_status", true);
	}

	public UserInfo getUserInfo() {
		UserInfo userInfo = new UserInfo();
		sp = context.getSharedPreferences("USERINFO", context.MODE_PRIVATE);
		userInfo.setUserID(sp.getString("userid", null));
		userInfo.setClentId(sp.getString("clentid", null));
		userInfo.setAccessToken(sp.getString("accesstoken", null));
		return userInfo;
	}

	public void saveBle(BleBean bleBean) {
		sp = context.getSharedPreferences("BLE", context.MODE_PRIVATE);
		// A null name or MAC from the bean acts like removing that key, so getBleBean then returns
		// null for it.
		sp.edit().putString("bleName", bleBean.getBleName()).commit();
		sp.edit().putString("bleMac", bleBean.getBleMac()).commit();

	}

	/**
	 * 保存dfu模式下的蓝牙地址
	 * @param bt_address
	 */
	public void saveDfu_bt_address(String bt_address) {
		sp = context.getSharedPreferences("DUF_ADDR", context.MODE_PRIVATE);
		sp.edit().putString("bt_address", bt_address).commit();

	}	
	
	public void saveUserInfo(UserInfo userInfo) {
		sp = context.getSharedPreferences("USERINFO", context.MODE_PRIVATE);
		// The keys "userid", "clentid" and "accesstoken" must match the ones getUserInfo reads, or
		// saved values come back as null.
		sp.edit().putString("userid", userInfo.getUserID()).commit();
		sp.edit().putString("clentid", userInfo.getClentId()).commit();
		sp.edit().putString("accesstoken", userInfo.getAccessToken()).commit();
	}
	
	/**
	 * 保存第一次登录的状态
	 */
	public void setFirstLoginStatus() {
		sp = context.getSharedPreferences("USERINFO_FIRST",
				context.MODE_PRIVATE);
		sp.edit().putBoolean("first_login_status", false).commit();
	}

	public void setFirstLoginStatus_boc() {
		sp = context.getSharedPreferences("USERINFO_FIRST_BOC",
				context.MODE_PRIVATE);
		sp.edit().putBoolean("first_login_status", false).commit();
	}
}
