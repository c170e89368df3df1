/*
 * Routes each request bean by its class. Net beans become Volley POSTs with a JSON body. Terminal
 * beans (BLE or USB) occupy the single slot mDeviceBean until an answer, an error, a disconnection
 * or the timeout frees it. Every terminal outcome passes through finishDeviceRequest,
 * failDeviceRequest or the timeout runnable, and each clears the slot before replying, so each
 * command gets at most one reply. Link events from the BLE proxy go to the
 * OnConnectionManagerListener after any pending command has been failed.
 */
package com.quavovik.minipay.lib.communication;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.quavovik.minipay.lib.communication.ble.MinipayBleProxy;
import com.quavovik.minipay.lib.communication.ble.MinipayBleService;
import com.quavovik.minipay.lib.communication.net.JsonObjectHeaderRequst;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.ConnectionErrorCode;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The app's one link to the card terminal (BLE through MinipayBleProxy, or USB) and to the bank
 * (Volley). Each request bean is answered through its handler: on success what = the bean's
 * message id, arg1 = 0, obj = the response bean; on failure what = a ConnectionErrorCode,
 * arg1 = 1, arg2 = the bean's type, obj = the request bean with errMessage set. The terminal
 * takes one command at a time.
 */
public class ConnectionManager implements MinipayBleProxy.OnMinipayBleListener {
	private static final String TAG = "ConnectionManager";

	public static final int TYPE_BLE = 1;
	public static final int TYPE_USB = 2;
	public static final int TYPE_NET = 4;

	/** How long the terminal may take for one command, secure channel setup included. */
	public static final int DEVICE_TIMEOUT = 30000;

	public interface OnConnectionManagerListener {
		void onBleDeviceConnected();

		void onBleDeviceDisconnected();

		void onBleDeviceReady();
	}

	/**
	 * Routes a reply: handler is where it goes, messageId is its what on success, and type comes
	 * back as arg2 on success and failure alike. On failure the request bean itself is the obj.
	 */
	public static class BaseBean {
		public Handler handler;
		public int messageId;
		public int type;
		public String errMessage;

		public BaseBean(Handler handler, int messageId, int type) {
			this.handler = handler;
			this.messageId = messageId;
			this.type = type;
		}
	}

	/**
	 * The bean is posted to url, with paraMap as the JSON body and headerMap as the request
	 * headers.
	 */
	public static class NetRequestBean extends BaseBean {
		public String url;
		public HashMap<String, String> headerMap;
		public HashMap<String, Object> paraMap;

		public NetRequestBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	/**
	 * Holds the parsed JSON body of a successful reply, with the request's handler, id and type
	 * copied in.
	 */
	public static class NetResponseBean extends BaseBean {
		public JSONObject response;

		public NetResponseBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	public static class BleRequestBean extends BaseBean {
		/** The command APDU as hex. */
		public String request;

		public BleRequestBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	public static class BleResponseBean extends BaseBean {
		/** The terminal's answer, status word last; null when it could not be read. */
		public byte[] response;

		public BleResponseBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	/**
	 * request is the command hex handed to UsbDeviceManager.transmitSecureApdu.
	 */
	public static class UsbRequestBean extends BaseBean {
		public String request;

		public UsbRequestBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	/**
	 * Null when the USB transfer threw; it is still delivered as a normal answer.
	 */
	public static class UsbResponseBean extends BaseBean {
		public byte[] response;

		public UsbResponseBean(Handler handler, int messageId, int type) {
			super(handler, messageId, type);
		}
	}

	private final Context mContext;
	private final MinipayBleProxy mBleProxy;
	private final RequestQueue mRequestQueue;
	/**
	 * Runs on the main looper, so the timeout and the delivery of USB answers never run at the
	 * same moment.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnConnectionManagerListener mListener;
	/** The terminal command waiting for its answer, null when the terminal is free. */
	private BaseBean mDeviceBean;

	/**
	 * postDelayed counts milliseconds, so this fires 30 s after a terminal command starts unless
	 * finish or fail removed it. It clears the slot before replying, so an answer that arrives
	 * later finds no bean and is dropped.
	 */
	private final Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			BaseBean bean = mDeviceBean;
			mDeviceBean = null;
			if (bean != null) {
				sendError(bean, ConnectionErrorCode.CONN_RESPONSE_TIMEOUT_ERR, "timeout");
			}
		}
	};

	/**
	 * Registers as the proxy's listener, so terminal answers and link events reach this object;
	 * Volley.newRequestQueue also starts the queue.
	 */
	public ConnectionManager(Context context) {
		mContext = context;
		mBleProxy = new MinipayBleProxy(context);
		mBleProxy.setOnMinipayBleListener(this);
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public Context getContext() {
		return mContext;
	}

	public void setOnConnectionManagerListener(OnConnectionManagerListener l) {
		mListener = l;
	}

	public void bindServices() {
		mBleProxy.bindServices();
	}

	public void connectBleDevice(String address) {
		mBleProxy.connect(address);
	}

	public void disconnectBleDevice() {
		mBleProxy.disconnect();
	}

	public boolean isBleDeviceConnected() {
		return mBleProxy.isConnected();
	}

	public boolean isBleDeviceReady() {
		return mBleProxy.isDeviceReady();
	}

	/**
	 * A bean of any other class gets no reply at all.
	 */
	public void requestMessage(BaseBean bean) {
		if (bean instanceof NetRequestBean) {
			requestNet((NetRequestBean) bean);
		} else if (bean instanceof BleRequestBean) {
			requestBle((BleRequestBean) bean);
		} else if (bean instanceof UsbRequestBean) {
			requestUsb((UsbRequestBean) bean);
		}
	}

	/**
	 * Net requests never touch mDeviceBean, so they can run while a terminal command is pending.
	 */
	private void requestNet(final NetRequestBean bean) {
		// Each paraMap entry becomes one JSON field, e.g. {amount=100} gives {"amount":100}.
		String body = new JSONObject(bean.paraMap).toString();
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "net request " + bean.messageId + ": " + bean.url);
		JsonObjectHeaderRequst request = new JsonObjectHeaderRequst(bean.headerMap, Request.Method.POST, bean.url, body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						NetResponseBean responseBean = new NetResponseBean(bean.handler, bean.messageId, bean.type);
						responseBean.response = response;
						sendResponse(responseBean);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Only a Volley TimeoutError is reported as a timeout; every other
						// VolleyError becomes a network error.
						int code = error instanceof TimeoutError ? ConnectionErrorCode.CONN_RESPONSE_TIMEOUT_ERR
								: ConnectionErrorCode.CONN_RESPONSE_NET_ERR;
						sendError(bean, code, error.toString());
					}
				});
		mRequestQueue.add(request);
	}

	private void requestBle(BleRequestBean bean) {
		// One command at a time: a second command while one waits is refused at once, not queued.
		if (mDeviceBean != null) {
			sendError(bean, ConnectionErrorCode.CONN_RESPONSE_BLE_BUSY_ERR, "busy");
			return;
		}
		// A refused command never takes the slot, so the terminal stays free.
		if (!mBleProxy.isDeviceReady()) {
			sendError(bean, ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, "device not ready");
			return;
		}
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "ble request " + bean.messageId + ": " + bean.request);
		// The slot is taken and the timer armed before transmitting, so an answer, error or
		// disconnection during the send already finds the bean.
		mDeviceBean = bean;
		mHandler.postDelayed(mTimeoutRunnable, DEVICE_TIMEOUT);
		mBleProxy.transmitSecureApdu(bean.request);
	}

	private void requestUsb(final UsbRequestBean bean) {
		if (mDeviceBean != null) {
			sendError(bean, ConnectionErrorCode.CONN_RESPONSE_BLE_BUSY_ERR, "busy");
			return;
		}
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "usb request " + bean.messageId + ": " + bean.request);
		mDeviceBean = bean;
		mHandler.postDelayed(mTimeoutRunnable, DEVICE_TIMEOUT);
		// bulk transfers block, so they run off the main thread
		new Thread() {
			@Override
			public void run() {
				// Any exception from the USB manager leaves response null; that null is delivered
				// as an answer, not as an error.
				byte[] response = null;
				try {
					UsbDeviceManager usbDeviceManager = UsbDeviceManager.getInstance(mContext);
					usbDeviceManager.transmitSecureApdu(bean.request);
					response = usbDeviceManager.recvData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final byte[] answer = response;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// If the timeout already answered this bean, the slot no longer holds it,
						// and the late answer is dropped so the caller hears only once.
						if (mDeviceBean != bean) {
							return;
						}
						UsbResponseBean responseBean = new UsbResponseBean(bean.handler, bean.messageId, bean.type);
						responseBean.response = answer;
						finishDeviceRequest(responseBean);
					}
				});
			}
		}.start();
	}

	/** Hands the terminal's answer to the waiting request and frees the terminal. */
	private void finishDeviceRequest(BaseBean responseBean) {
		// The timer is cancelled before the slot is freed; left armed, it would fire during the
		// next command and fail that one early.
		mHandler.removeCallbacks(mTimeoutRunnable);
		mDeviceBean = null;
		sendResponse(responseBean);
	}

	/**
	 * Does nothing when no command waits, so link errors between commands produce no reply.
	 */
	private void failDeviceRequest(int code, String message) {
		BaseBean bean = mDeviceBean;
		if (bean != null) {
			mHandler.removeCallbacks(mTimeoutRunnable);
			mDeviceBean = null;
			sendError(bean, code, message);
		}
	}

	private void sendResponse(BaseBean responseBean) {
		// arg1 = 0 marks success, and arg2 carries the bean's type.
		Message msg = responseBean.handler.obtainMessage(responseBean.messageId, 0, responseBean.type, responseBean);
		msg.sendToTarget();
	}

	private void sendError(BaseBean bean, int code, String message) {
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "request " + bean.messageId + " error " + code + ": " + message);
		bean.errMessage = message;
		// Here what is the error code, not the message id, so callers must check arg1 == 1 before
		// reading what as an id.
		Message msg = bean.handler.obtainMessage(code, 1, bean.type, bean);
		msg.sendToTarget();
	}

	@Override
	public void onMinipayBleDeviceConnected() {
		if (mListener != null) {
			mListener.onBleDeviceConnected();
		}
	}

	@Override
	public void onMinipayBleDeviceDisconnected() {
		// Any pending command is failed first, so its caller hears before the listener learns of
		// the disconnection.
		failDeviceRequest(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, "device disconnected");
		if (mListener != null) {
			mListener.onBleDeviceDisconnected();
		}
	}

	@Override
	public void onMinipayBleDeviceReady() {
		if (mListener != null) {
			mListener.onBleDeviceReady();
		}
	}

	@Override
	public void onMinipayBleError(String message, int errorCode) {
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "ble error " + errorCode + ": " + message);
		// A signature failure gets its own code; every other BLE error fails the pending command
		// with the service's message.
		if (errorCode == MinipayBleService.ERROR_SIGNATURE) {
			failDeviceRequest(ConnectionErrorCode.CONN_RESPONSE_BLE_SIGNATURE_ERR, "signature");
		} else {
			failDeviceRequest(ConnectionErrorCode.CONN_RESPONSE_BLE_ERR, message);
		}
	}

	@Override
	public void onMinipayBleResponse(byte[] apdu) {
		BaseBean bean = mDeviceBean;
		// Answers with no waiting command, such as those after a timeout, are dropped.
		if (bean == null) {
			return;
		}
		BleResponseBean responseBean = new BleResponseBean(bean.handler, bean.messageId, bean.type);
		responseBean.response = apdu;
		finishDeviceRequest(responseBean);
	}
}
