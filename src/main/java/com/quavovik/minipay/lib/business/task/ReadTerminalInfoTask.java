/*
 * Reads identification data from the attached terminal. start sends a fixed command tagged 1014
 * over USB or Bluetooth according to UsbDeviceManager.isConnect. mHandler hands a good reply to
 * handle_read_terminal_info_msg, which splits a simple TLV payload into four ASCII strings stored
 * in the serial, device version, model and mBtVersion fields, then signals the listener. The
 * getters return null until a reply has been parsed.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.util.HashMap;

public class ReadTerminalInfoTask extends BaseTask{
	private static final String TAG = "ReadTerminalInfoTask";
	private String mSerial;
	private String mDeviceVersion;
	private String mModel;
	private String mBtVersion;
	private OnTaskListener mListener;
	
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
    		// Transport failures go to onError, and the reply is not read.
    		int errCode = handleConnectionError(msg);
	        if (errCode != 0) {
	        	if (mListener != null) {
	        		mListener.onError(errCode);
	        	}
	        } else {
	        	switch (msg.what) {
				case 1014:
					handle_read_terminal_info_msg(msg);
					break;
				default:
					break;
				}
	        }
	        super.handleMessage(msg);
	    }
    };
    
	public ReadTerminalInfoTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	/**
	 * Does nothing; this task needs no setup before start.
	 */
	public void init() {	
	}
	
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	
	public void start() {
		if(UsbDeviceManager.isConnect){//设备与手机是USB连接
			ConnectionManager.UsbRequestBean usbRequestBean = new ConnectionManager.UsbRequestBean(mHandler, 1014, ConnectionManager.TYPE_USB);
			usbRequestBean.request = "7A0B000100";
			mConnectionManager.requestMessage(usbRequestBean);
		
		}else{//设备与手机是蓝牙连接
			ConnectionManager.BleRequestBean bleRequestBean = new ConnectionManager.BleRequestBean(mHandler, 1014, ConnectionManager.TYPE_BLE);
			bleRequestBean.request = "7A0B000100";
			mConnectionManager.requestMessage(bleRequestBean);
		}
	}
	
	public String getSerial() {
		return mSerial;
	}
	
	public String getDeviceVersion() {
		return mDeviceVersion;
	}
	
	public String getModel() {
		return mModel;
	}
	
	public String getBtVersion() {
		return mBtVersion;
	}
	
	private void handle_read_terminal_info_msg(Message msg) {
		byte[] response = null;
		// The flag is read again here rather than stored at start, so it must stay the same until
		// the reply arrives, or the cast fails.
		if(UsbDeviceManager.isConnect){//设备与手机是USB连接
			response = ((ConnectionManager.UsbResponseBean)msg.obj).response;
		}else{//设备与手机是蓝牙连接
			response = ((ConnectionManager.BleResponseBean)msg.obj).response;
		}
		
		int errCode = parseBleResponseErr(response);
        // Unlike GetCardInfoTask, there is no separate check for a two-byte reply; it goes
        // straight to TLV parsing.
        if (errCode != 0) {
           	if (mListener != null) {
           		mListener.onError(errCode);
			}
        } else {
        	// Tags 01 to 04 map in order to the serial, device version, model and mBtVersion
        	// fields. The final two bytes are excluded, so a 30-byte reply parses 28 bytes.
        	HashMap<String, byte[]> tlvMap = TlvUtils.parseSimpleTLV(response, response.length - 2);
        	mSerial = StringUtils.bytesToAsciiString(tlvMap.get("01"));
        	mDeviceVersion = StringUtils.bytesToAsciiString(tlvMap.get("02"));
        	mModel = StringUtils.bytesToAsciiString(tlvMap.get("03"));
        	mBtVersion = StringUtils.bytesToAsciiString(tlvMap.get("04"));
           	if (mListener != null) {
           		mListener.onSuccess();
			}
        }
	}
}
