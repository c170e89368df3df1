/*
 * Base class for tasks that talk to a device over BLE or USB, or to a server. It holds the
 * ConnectionManager and its Context. It turns connection failures, device reply bytes and server
 * JSON into int codes, where 0 means success. Subclasses such as ClearReverseInfoTask call these
 * methods from their handlers and pass non-zero codes to their listeners. The detailed sub-code
 * and message are kept in two fields that later calls overwrite, so read them right after the call
 * that failed.
 */
package com.quavovik.minipay.lib.business.task;

import android.content.Context;
import android.os.Message;

import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.ConnectionErrorCode;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseTask {
	protected Context mContext;
	protected ConnectionManager mConnectionManager;
	private static final String TAG = "BaseTask";

	/***子错误信息码****/
	protected String mSubErrCode = "";
	/**
	 * parseBleResponseErr leaves both fields untouched on success, so a sub-code from an earlier
	 * failure can still be here afterwards.
	 */
	protected String mSubErrMessage = "";

	public interface OnTaskListener{
		void onSuccess();
		void onError(int code);
		void onStateChange(int state);
	}

	public interface OnReceiverListener{
		void onSuccess();
		void onStateChange(int state, String msg);
		void onError(int code);
	}

	/**
	 * conn must be non-null, since its Context is read straight away.
	 */
	public BaseTask(ConnectionManager conn) {
		mConnectionManager = conn;
		mContext =mConnectionManager.getContext();
	}

	public String getSubErrCode() {
		return mSubErrCode;
	}

	public String getmSubErrMessage() {
		return mSubErrMessage;
	}

	/**
	 * arg1 0 means no error and returns 0 at once. Otherwise msg.obj must be a
	 * ConnectionManager.BaseBean, whose message is kept as the sub-message. Any unmatched what
	 * returns the general 2001.
	 */
	protected int handleConnectionError(Message msg) {
		if (msg.arg1 == 0) return 0;

		int what=msg.what;
		ConnectionManager.BaseBean bean = (ConnectionManager.BaseBean)msg.obj;
		int id = bean.messageId;
		mSubErrMessage = bean.errMessage;
		DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handler error: " + what + " id: " + id + " message: " + mSubErrMessage);

		switch (what)
		{
			case ConnectionErrorCode.CONN_RESPONSE_NET_ERR:
				return 2010;
			case ConnectionErrorCode.CONN_RESPONSE_TIMEOUT_ERR:
				// For timeouts, arg2 is the transport type. For example, a timeout with arg2
				// TYPE_USB returns 2008, and the literal 3 returns 2007.
				switch (msg.arg2)
				{
					case ConnectionManager.TYPE_BLE:
						return 2005;
					case ConnectionManager.TYPE_USB:
						return 2008;
					case 3:
						return 2007;
					case ConnectionManager.TYPE_NET:
						return 2006;
				}
				// An arg2 not listed above leaves the switch and ends at the general 2001.
				break;
			case ConnectionErrorCode.CONN_RESPONSE_BLE_ERR:
				return 2009;
			case ConnectionErrorCode.CONN_RESPONSE_BLE_BUSY_ERR:
				return 2015;
			case ConnectionErrorCode.CONN_RESPONSE_BLE_SIGNATURE_ERR:
				return 2018;
		}
		return 2001;
	}

	/**
	 * The last two bytes of a device reply are the status word, and the payload in front of it is
	 * ignored. A null reply, or one shorter than two bytes, returns 2003 and leaves the sub-code
	 * as it was.
	 */
	public int parseBleResponseErr(byte[] response) {
		int ret = 0;

		// response None or too short
		if (response == null || response.length < 2) {
			ret = 2003;
			DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "parseBleResponseErr len: " + (response == null ? "0"
					: response.length+""));
			return ret;
		}

		// For example, a reply ending in bytes 0x90 0x00 gives "9000", which counts as success.
		// E203, E506, E507 and E508 return 2018, and any other word returns 2003; both failures
		// keep the word as the sub-code.
		String respCode = StringUtils.bytesToHex(response, response.length - 2,2);

		if (respCode.equals("E203") || respCode.equals("E506")
				|| respCode.equals("E507") || respCode.equals("E508")) {
			ret = 2018;
			mSubErrCode = respCode;
			return ret;
		} else if (respCode.equals("e501") || respCode.equals("E501")
				|| respCode.equals("9000") || respCode.equals("9001")) {
			ret = 0;
			return ret;
		}

		mSubErrCode = respCode;
		ret = 2003;
		return ret;
	}

	/**
	 * Accepts two reply shapes. One is a nested serviceResponse with responseCode and responseMsg,
	 * checked first. The other is a flat object with msgcde, picked when rtnmsg is present. Only
	 * the code "0000000" returns 0; for example {"msgcde":"0000000","rtnmsg":"ok"} succeeds. Any
	 * other code, or neither shape, returns 2002.
	 */
	public int parseNetResponseErr(JSONObject response) {
		int ret = 0;
		try {
			if (response.has("serviceResponse")) {
				JSONObject serviceResponse = response
						.getJSONObject("serviceResponse");
				mSubErrCode = serviceResponse.getString("responseCode");
				// If responseMsg is missing, the exception path returns 2002, but mSubErrCode
				// already holds the code read on the line above.
				mSubErrMessage = serviceResponse.getString("responseMsg");
			} else if (response.has("rtnmsg")) {
				mSubErrCode = response.getString("msgcde");
				mSubErrMessage = response.getString("rtnmsg");
			} else {
				return 2002;
			}
			if ("0000000".equals(mSubErrCode)) {
				return ret;
			}

		} catch (JSONException e) {
			ret = 2002;
			return ret;
		}
		ret = 2002;

		return ret;
	}

	//更新接口返回结果的解析
	public int parseNetUpdateResponseErr(JSONObject response) {
		int ret = 0;
		try {
			JSONObject serviceResponse = new JSONObject(response.toString());
			// Success needs only a non-empty access_token. A missing key throws JSONException,
			// which also returns 2002, and the sub-code fields are not touched.
			String token_code = serviceResponse.getString("access_token");

			if (token_code == null || token_code.equals("")) {
				ret = 2002;
			}
			return ret;
		} catch (JSONException e) {
			ret = 2002;
			return ret;
		}

	}


	public void setSubErrCode(String subErrCode) {
		mSubErrCode = subErrCode;
	}
	
	public void setSubErrMessage(String subErrMessage) {
		mSubErrMessage = subErrMessage;
	}
}
