/*
 * Reads the state of a pending reversal record from the attached device. start sends one fixed
 * command tagged 1012 over USB or Bluetooth, as UsbDeviceManager.isConnect says.
 * handle_get_reverse_info_msg reads the first reply byte as a status and, depending on it, decodes
 * TLV fields into the sequence numbers and the device serial. For the success status it also
 * builds a re-encoded data field. The listener gets onSuccess for every status, so callers must
 * check getReverseStatus before trusting the other getters.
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

public class GetReversalInfoTask extends BaseTask{
	/**
	 * These are the possible values of the first reply byte. STATUS_PROCESSING and any unlisted
	 * value parse nothing.
	 */
	public static final byte STATUS_IDLE = 0;
	public static final byte STATUS_REQUESTING = 1;
	public static final byte STATUS_UNEXECUTE = 2;
	public static final byte STATUS_PROCESSING = 3;
	public static final byte STATUS_SUCCESS = 4;
	public static final byte STATUS_FAIL = 5;
	
	private static final String TAG = "GetReversalInfoTask";
	private String mDeviceSerial;

	/**
	 * response[0] is sign-extended into this int, so a byte of 0x80 or above becomes negative and
	 * lands in the default branch.
	 */
	private int mReverseStatus;
	private String mFrontTrsSeq;
	private String mIcSeno;
	private String mDataField;
	private OnTaskListener mListener;
	
	
	
    private Handler mHandler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
    		int errCode = handleConnectionError(msg);
	        if (errCode != 0) {
	        	if (mListener != null) {
	        		mListener.onError(errCode);
	        	}
	        } else {
	        	switch (msg.what) {
				case 1012:
					handle_get_reverse_info_msg(msg);
					break;
				default:
					break;
				}
	        }
	        super.handleMessage(msg);
	    }
    };

	public GetReversalInfoTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	public void init() {	
	}
	
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	
	public void start() {
		if(UsbDeviceManager.isConnect){//设备与手机是USB连接
			ConnectionManager.UsbRequestBean usbRequestBean = new ConnectionManager.UsbRequestBean(mHandler, 1012, ConnectionManager.TYPE_USB);
			usbRequestBean.request = "7AA3000000";
			mConnectionManager.requestMessage(usbRequestBean);
		}else{//设备与手机时蓝牙连接
			ConnectionManager.BleRequestBean bleRequestBean = new ConnectionManager.BleRequestBean(mHandler, 1012, ConnectionManager.TYPE_BLE);
			bleRequestBean.request = "7AA3000000";
			mConnectionManager.requestMessage(bleRequestBean);
		}
		
	}
	
	public String getDeviceSerial() {
		return mDeviceSerial;
	}

	public int getReverseStatus() {
		return mReverseStatus;
	}
	
	public String getFrontTrsSeq() {
		return mFrontTrsSeq;
	}
	
	public String getIcSeno() {
		return mIcSeno;
	}
	
	public String getDataField() {
		return mDataField;
	}
	
	private void handle_get_reverse_info_msg(Message message) {
    	byte[] response = null;
    	// isConnect must still match the transport used in start, since the reply object is cast
    	// to that transport's bean type.
    	if(UsbDeviceManager.isConnect){//设备与手机时USB连接
    		response = ((ConnectionManager.UsbResponseBean)message.obj).response;
    	}else{//设备与手机是蓝牙连接
    		response = ((ConnectionManager.BleResponseBean)message.obj).response;
    	}
        int errCode = parseBleResponseErr(response);
        if (errCode != 0) {
           	if (mListener != null) {
           		mListener.onError(errCode);
			}
        } else {
        	mReverseStatus = response[0];
        	switch (mReverseStatus) {
        	// With the idle status no field is updated, so the getters keep values from an earlier
        	// reply.
        	case STATUS_IDLE:
        		break;
        	case STATUS_UNEXECUTE:
        	case STATUS_FAIL:	
        	case STATUS_REQUESTING: {
            	// TLV data starts after the status byte and stops before the last two bytes, so a
            	// 40-byte reply parses 37 bytes from index 1.
            	HashMap<String, byte[]> tlvs = TlvUtils.parseTLV(response, 1, response.length - 3);
            	mIcSeno = StringUtils.bytesToHex(tlvs.get("5F34"));
            	mFrontTrsSeq = StringUtils.bytesToHex(tlvs.get("DF02"));
            	mDeviceSerial = StringUtils.bytesToAsciiString(tlvs.get("DF03"));
        	}	break;
        	case STATUS_SUCCESS: {
        		 HashMap<String, byte[]> tlvs = TlvUtils.parseTLV(response, 1, response.length - 3);
        		 mDeviceSerial = StringUtils.bytesToAsciiString(tlvs.get("DF03"));
        		 mFrontTrsSeq = StringUtils.bytesToHex(tlvs.get("DF02"));
        		 mIcSeno = StringUtils.bytesToHex(tlvs.get("5F34"));
        		 // The listed tags are encoded back, in this fixed order, into a TLV block whose
        		 // hex form becomes mDataField. Only this status sets mDataField; for any other
        		 // status it keeps its earlier value.
        		 String[] tags = {"9F33", "95", "9F37", "9F1E", "9F10", "9F26", "9F36", "82", "9F1A", "9A", "5A", "5F34", "DF31"};
        		 byte[] data = TlvUtils.encodeTlv(tlvs, tags);
        		 mDataField = StringUtils.bytesToHex(data);
        	}	break;
        	default:
        		break;
        	}
           	// Reached for every status, including idle and processing, where nothing was parsed.
           	if (mListener != null) {
           		mListener.onSuccess();
			}
        }
	}
}
