/*
 * Reads card details from an attached device over USB or Bluetooth. start picks the transport from
 * UsbDeviceManager.isConnect and sends one fixed command tagged 1011. mHandler routes the reply to
 * handle_get_card_info_msg, which decodes a simple TLV payload into the card number, two BCD
 * amounts and a serial, then signals the listener. The same isConnect flag is read again when the
 * reply is handled, so it must not change between start and the reply, or the cast to the response
 * bean type fails.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.util.HashMap;

public class GetCardInfoTask extends BaseTask{
	private static final String TAG = "GetCardInfoTask";
	private String mCardNum;
	private String mDeviceSerial;
	private long mCashMaxLimit;
	private long mCashCurrent;
	private OnTaskListener mListener;
	
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
        	// Connection-level failures go to onError and skip the device reply entirely.
        	int errCode = handleConnectionError(msg);
	        if (errCode != 0) {
	        	if (mListener != null) {
	        		mListener.onError(errCode);
	        	}
	        } else {
	        	switch (msg.what) {
				case 1011:
					handle_get_card_info_msg(msg);
					break;
				default:
					break;
				}
	        }
	        super.handleMessage(msg);
	    }
    };

	public GetCardInfoTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	public void init() {	
	}
	
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	
	/**
	 * Both branches send the same command string and request code; only the bean type and the
	 * transport constant differ.
	 */
	public void start() {
		if(UsbDeviceManager.isConnect){//设备与手机是USB连接
			ConnectionManager.UsbRequestBean usbRequestBean = new ConnectionManager.UsbRequestBean(mHandler, 1011, ConnectionManager.TYPE_USB);
			usbRequestBean.request = "7a0a000100";
			mConnectionManager.requestMessage(usbRequestBean);

		}else{//设备与手机时蓝牙连接
			ConnectionManager.BleRequestBean bleRequestBean = new ConnectionManager.BleRequestBean(mHandler, 1011, ConnectionManager.TYPE_BLE);
			bleRequestBean.request = "7a0a000100";
			mConnectionManager.requestMessage(bleRequestBean);
		}
		
	}
	
	public String getCardNum() {
		return mCardNum;
	}
	
	public String getDeviceSerial() {
		return mDeviceSerial;
	}
	
	public long getCashMaxLimit() {
		return mCashMaxLimit;
	}
	
	public long getCashCurrent() {
		return mCashCurrent;
	}
	
	private void handle_get_card_info_msg(Message message) {
		byte[] response = null;
		if(UsbDeviceManager.isConnect){
			response = ((ConnectionManager.UsbResponseBean) message.obj).response;
		}else{
			response = ((ConnectionManager.BleResponseBean) message.obj).response;
		}
		
		 int errCode = parseBleResponseErr(response);
		
        if (errCode != 0) {
           	if (mListener != null) {
           		mListener.onError(errCode);
			}
        } else if (response.length == 2) {
        	if (mListener != null) {
           		mListener.onError(2004);
			}
        } else {
        	// The last two bytes are left out of TLV parsing, so a 20-byte reply parses bytes 0
        	// through 17.
        	HashMap<String, byte[]> tlvs = TlvUtils.parseSimpleTLV(response, response.length - 2);
        	mCardNum = StringUtils.bytesToAsciiString(tlvs.get("01"));
        	// Tags 02 and 03 hold BCD digits decoded to long, while tags 01 and 04 are read as
        	// ASCII text.
        	mCashMaxLimit = StringUtils.bytesBCDToLong(tlvs.get("02"));
        	mCashCurrent = StringUtils.bytesBCDToLong(tlvs.get("03"));
        	mDeviceSerial = StringUtils.bytesToAsciiString(tlvs.get("04"));
           	if (mListener != null) {
           		mListener.onSuccess();
			}
        }
	}
}
