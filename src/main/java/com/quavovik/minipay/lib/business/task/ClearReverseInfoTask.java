/*
 * Sends one fixed command to the connected device and reports through OnTaskListener whether the
 * device accepted it. start picks USB when UsbDeviceManager.isConnect is true and BLE otherwise,
 * then queues the request with message ID 1013 on the ConnectionManager. mHandler later receives
 * either the reply or a connection failure. Failures become codes through handleConnectionError.
 * Replies go through parseBleResponseErr, where status words 9000, 9001 or E501 lead to onSuccess
 * and anything else to onError with the code.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

/**
 * 清空冲正信息
 */
public class ClearReverseInfoTask extends BaseTask {

	private static final String TAG = "ClearReverseInfoTask";

	/**
	 * Set through setOnListener before start. While it is null, both success and error results are
	 * dropped.
	 */
	private OnTaskListener mListener;

	public ClearReverseInfoTask(ConnectionManager conn) {
		super(conn);
	}

	/**
	 * Does nothing, so start works without calling it first.
	 */
	public void init() {

	}

	public void setOnListener(OnTaskListener listener) {
		mListener = listener;
	}

	public void start() {
		request_clear_reversal_info_msg();
	}

	private void request_clear_reversal_info_msg() {
		if (UsbDeviceManager.isConnect){
			ConnectionManager.UsbRequestBean cmdRequest = new ConnectionManager.UsbRequestBean(
					mHandler, 1013,
					ConnectionManager.TYPE_USB);
			// The same command string and ID 1013 are used on both transports. The handler
			// recognises the reply by 1013 in msg.what.
			cmdRequest.request ="7AA3010000";
			mConnectionManager.requestMessage(cmdRequest);
		}else {
			ConnectionManager.BleRequestBean cmdRequest = new ConnectionManager.BleRequestBean(			
					mHandler, 1013, ConnectionManager.TYPE_BLE);
			cmdRequest.request = "7AA3010000";			
			mConnectionManager.requestMessage(cmdRequest);
			}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the task. The task
	 * must therefore be created on a thread with a Looper, and listener calls run on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);

			int errCode = 0;

			// arg1 0 marks a normal reply; a reply whose what is not 1013 is ignored. Any other
			// arg1 is a connection failure, turned into a code that goes to onError.
			switch (msg.arg1) {
			case 0:
				switch (msg.what) {
				case 1013:
					handle_clear_reversal_info_msg(msg);
					break;
				default:
					break;
				}
				break;

			default:
				errCode = handleConnectionError(msg);
				break;
			}

			if (errCode != 0) {

				if (mListener != null)
					mListener.onError(errCode);
			}
			super.handleMessage(msg);
		}

	};

	private void handle_clear_reversal_info_msg(Message msg) {
		byte[] response=null;
		// The bean type depends on the transport: UsbResponseBean for USB, BleResponseBean for
		// BLE. Both carry the raw reply bytes in response.
		if (UsbDeviceManager.isConnect) {
			ConnectionManager.UsbResponseBean bean = (ConnectionManager.UsbResponseBean)msg.obj;
			 response = bean.response;
		}else {

			ConnectionManager.BleResponseBean bean = (ConnectionManager.BleResponseBean)msg.obj;
			response  = bean.response;
		}



		// The same status-word check serves both transports. A null or one-byte reply gives 2003
		// and goes to onError.
		int ret = parseBleResponseErr(response);
		if (ret != 0) {
			if (mListener != null)
				mListener.onError(ret);
			return;
		}

		if (mListener != null)
			mListener.onSuccess();
	}
}
