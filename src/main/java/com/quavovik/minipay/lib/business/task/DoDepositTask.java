/*
 * Runs one deposit as a chain of asynchronous steps. Each step sends a request through the
 * ConnectionManager, tagged with a message id. mHandler routes the reply to a handle method, which
 * sends the next request. Card requests go over USB when UsbDeviceManager.isConnect is set and
 * over BLE otherwise, while bank requests go over the network. The normal path is status exchange
 * (1001), load start (1002), bank marking (1005), transcript write (1003), bank confirm (1008),
 * finish (1010) and balance read (1009); failures branch to a correction (1006) or straight to
 * finish. Callers call init, then setOnListener, then start, and read the outcome flags after
 * onSuccess or onError.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.business.R;
import com.quavovik.minipay.lib.business.utility.DatetimeUtils;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.ConnectionManager.BaseBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.BleRequestBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.BleResponseBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.NetRequestBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.NetResponseBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.UsbRequestBean;
import com.quavovik.minipay.lib.communication.ConnectionManager.UsbResponseBean;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 执行存款操作流程类
 */
public class DoDepositTask extends BaseTask {

	private static final String TAG = "DoDepositTask";
	/**
	 * Progress codes passed to onStateChange in pairs: each DOING value is reported when its
	 * request is sent, and the OK value when its reply passes the error checks.
	 */
	public static final int EXCHANGE_STATUS_DOING = 1;
	public static final int EXCHANGE_STATUS_OK = 2;
	public static final int ECASH_LOAD_START_DOING = 3;
	public static final int ECASH_LOAD_START_OK = 4;
	public static final int BANK_THROUGH_MARKING_DOING = 5;
	public static final int BANK_THROUGH_MARKING_OK = 6;
	public static final int ECASH_LOAD_DOING_DOING = 7;
	public static final int ECASH_LOAD_DOING_OK = 8;
	public static final int BANK_THROUGH_MARKING_CONFIRM_DOING = 9;
	public static final int BANK_THROUGH_MARKING_CONFIRM_OK = 10;
	public static final int READ_BALANCE_DOING = 11;
	public static final int READ_BALANCE_OK = 12;
	public static final int FINISH_DEPOSIT_DOING = 13;
	public static final int FINISH_DEPOSIT_OK = 14;
	public static final int BANK_THROUGH_MARKING_CORRECT_DOING = 15;
	public static final int BANK_THROUGH_MARKING_CORRECT_OK = 16;
	private String mUserId;
	private String mAccessToken;
	private String mCardNum;
	private Long mTranAmt;
	/**
	 * Decimal string of mTranAmt, built once in init and passed to ParseUtils.getApduStart.
	 */
	private String mTranAmtNoPoint;
	private String mPassword;
	private String mPasswordRc;
	/**
	 * Sent to the bank inside passwordDTO.data under the key "RS", next to both password values.
	 */
	private String mServerRandom;
	private String mDeviceSerial;
	/**
	 * Hex of card tag 5F34, set when the load-start reply is handled and sent as icSeno in the
	 * deposit, confirm and correction requests.
	 */
	private String mICCardSeno;
	/**
	 * Generated fresh on each status-exchange success and sent as frontTrsSeq in the deposit,
	 * confirm and correction requests, so all of them carry the same value for one run.
	 */
	private String mBleUuid;
	/**
	 * Holds a balance only after mCashCurrentOk becomes true; until then it stays at its default
	 * or at an earlier value.
	 */
	private long mCashCurrent;
	private boolean mCashCurrentOk = false;

	/**
	 * Set on every error branch and never cleared, including by init; handle_finish_deposit_msg
	 * reads it to decide whether to read the balance.
	 */
	private boolean mDepositHaveErr = false;
	/**
	 * True once the card accepted the transcript, even if the bank confirm that follows fails.
	 */
	private boolean mDepositWriteCardOk = false;
	private boolean mDepositBankConfirmOk = false;

	/**
	 * Every callback checks this for null, so the task runs with no listener, just without
	 * reports.
	 */
	private OnTaskListener mListener;

	public DoDepositTask(ConnectionManager manager) {
		super(manager);
	}

	/**
	 * Both transport and bank replies arrive here; a nonzero handleConnectionError result takes
	 * the error branch, otherwise msg.what, which is the id given to the request bean, picks the
	 * handler.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			DebugUtils.output(mContext, DebugUtils.MODE_ALL,TAG,"handleMessage: " + msg.what);
			int errorCode = handleConnectionError(msg);
			if (errorCode != 0) {
				switch (errorCode) {
					case 2006:
				    case 2010:
						BaseBean baseBean = (BaseBean) msg.obj;
						// a failed bank confirmation falls back to reading the balance
						if(baseBean.messageId == 1008){
							request_read_balance_msg();
							super.handleMessage(msg);
							return;
						}
						break;
				    default:
					   break;
			    }
				// Any connection error other than a failed confirm sets the flag, reports the code
				// and sends no further request, so the chain stops here.
				mDepositHaveErr = true;
				if (mListener != null) {
					mListener.onError(errorCode);
				}
				super.handleMessage(msg);
			} else {
				switch (msg.what) {
				case 1001:
					handle_exchange_status_msg(msg);
					break;
				case 1002:
					handle_ecash_load_start_msg(msg);
					break;
				case 1005:
					handle_bank_through_marking_msg(msg);
					break;
				case 1003:
					handle_ecash_load_doing_msg(msg);
					break;
				case 1008:
					handle_bank_through_marking_confirm_msg(msg);
					break;
				case 1009:
					handle_read_balance_msg(msg);
					break;
				case 1010:
					handle_finish_deposit_msg(msg);
					break;
				case 1006:
					handle_bank_through_marking_correct_msg(msg);
					break;
				}
				super.handleMessage(msg);
			}
		};
	};

	/**
	 * Handles the card's status-exchange reply. On success it builds and sends the load-start
	 * command, stamped with the current date and time and a fresh mBleUuid.
	 */
	private void handle_exchange_status_msg(Message msg) {
		byte[] value;
		if(UsbDeviceManager.isConnect){
			value = ((UsbResponseBean) msg.obj).response;
		}else{
			value = ((BleResponseBean) msg.obj).response;
		}
		int errorCode = parseBleResponseErr(value);
		if (errorCode != 0) {
			mDepositHaveErr = true;
			if (mListener != null) {
				mListener.onError(errorCode);
			}
		} else {
			if (mListener != null) {
				mListener.onStateChange(EXCHANGE_STATUS_OK);
			}
			String datetime = DatetimeUtils
					.getDateTime("yyyyMMdd HHmmss");
			// Dropping the first two characters turns "yyyyMMdd HHmmss" into "yyMMdd HHmmss";
			// splitting on the space then gives the date and time parts.
			String shortTime = datetime.substring(2, datetime.length());
			mBleUuid = ParseUtils.getUuid();
			String apdu = ParseUtils.getApduStart(mTranAmtNoPoint,
					shortTime.split(" ")[0], shortTime.split(" ")[1],
					mBleUuid);

			if(UsbDeviceManager.isConnect){
				UsbRequestBean bean = new UsbRequestBean(mHandler,
						1002,
						ConnectionManager.TYPE_USB);
				bean.request = apdu;
				mConnectionManager.requestMessage(bean);
			}else{
				BleRequestBean bean = new BleRequestBean(mHandler,
						1002,
						ConnectionManager.TYPE_BLE);
				bean.request = apdu;
				mConnectionManager.requestMessage(bean);
			}

			if (mListener != null) {
				mListener.onStateChange(ECASH_LOAD_START_DOING);
			}
		}
	}

	/**
	 * Checks that the card in the reader is the one given to init, then sends the deposit request
	 * with the card's TLV data to the bank.
	 */
	private void handle_ecash_load_start_msg(Message msg) {
		byte[] value;
		if(UsbDeviceManager.isConnect){
			value = ((UsbResponseBean) msg.obj).response;
		}else{
			value = ((BleResponseBean) msg.obj).response;
		}
		StringUtils.printHexString(value);
		int errorCode = parseBleResponseErr(value);
		if (errorCode != 0) {
			mDepositHaveErr = true;
			if (mListener != null) {
				mListener.onError(errorCode);
			}
		} else {
			if (mListener != null) {
				mListener.onStateChange(ECASH_LOAD_START_OK);
			}
			// The last two bytes of the reply are left out of the TLV parse, as they are not TLV
			// data.
			HashMap<String, Object> tlv = TlvUtils.parseTLV(value, 0,
					value.length - 2);
			String temp = StringUtils.bytesToHex((byte[]) tlv.get("5A"));
			// 获取cardNumForRead
			String cardNumForRead = temp;
			// A trailing F pad digit is dropped before comparing, for example "12345F" becomes
			// "12345".
			if (temp.endsWith("F")) {
				cardNumForRead = temp.substring(0, temp.length() - 1);
			}
			// On a mismatch only error 2014 is reported; no finish or correction is sent.
			if (!cardNumForRead.equals(mCardNum)) {
				mDepositHaveErr = true;
				if (mListener != null) {
					mListener.onError(2014);
				}
			} else {
				// Only these tags are re-encoded, in this order, into the dataField hex string.
				byte[] data_field = TlvUtils.encodeTlv(tlv, new String[]{
						"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82",
						"9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "5A", "5F34"
				});
				mICCardSeno = StringUtils.bytesToHex((byte[]) tlv.get("5F34"));

				HashMap<String, Object> param = new HashMap<String, Object>();
				HashMap<String, Object> password = new HashMap<String, Object>();
				param.put("CardPwd", mPassword);
				param.put("CardPwd_RC", mPasswordRc);
				param.put("RS", mServerRandom);
				password.put("data", param);
				HashMap<String, Object> paraMap = new HashMap<String, Object>();
				paraMap.put("cardNum", mCardNum);
				paraMap.put("tranAmt", Long.toString(mTranAmt));
				paraMap.put("depType", "1");
				paraMap.put("icSeno", mICCardSeno);
				paraMap.put("dataField",
						StringUtils.bytesToHex(data_field));
				paraMap.put("passwordDTO", password);
				paraMap.put("siaTermIdt", mDeviceSerial);
				paraMap.put("frontTrsSeq", mBleUuid);
				paraMap.put("custNo", mUserId);

				NetRequestBean bean = new NetRequestBean(mHandler,
						1005,
						ConnectionManager.TYPE_NET);
				bean.url = GlobalConfig.DEPOSIT_URL;
				bean.headerMap = ParseUtils.getHeaderMap(mUserId,
						mAccessToken);
				bean.paraMap = paraMap;
				mConnectionManager.requestMessage(bean);

				if (mListener != null) {
					mListener.onStateChange(BANK_THROUGH_MARKING_DOING);
				}
			}
		}
	}

	/**
	 * Handles the bank's deposit reply. On success it sends the returned transcript to the card;
	 * on failure it reports 2003 and, depending on the sub error code, sends a correction or just
	 * finishes.
	 */
	private void handle_bank_through_marking_msg(Message msg) {
		JSONObject jobj = ((NetResponseBean) msg.obj).response;
		int errorCode = parseNetResponseErr(jobj);
		if (errorCode != 0) {
			String subErrCode = getSubErrCode();
			// Only these sub codes trigger a correction, whose reply leads to finish; any other
			// failure goes straight to finish. Because mDepositHaveErr is set, that finish does
			// not read the balance.
			if("51C0008".equals(subErrCode) || "51C0009".equals(subErrCode) || "0000002".equals(subErrCode)
                    || "59EEEEE".equals(subErrCode) || "9999999".equals(subErrCode)) {
			    request_bank_through_marking_correct_msg();
            } else {
                request_finish_deposit_msg();
            }
			mDepositHaveErr = true;
			if (mListener != null) {
				mListener.onError(2003);
			}
		} else {
			if (mListener != null) {
				mListener.onStateChange(BANK_THROUGH_MARKING_OK);
			}
			String tranScript = "";
			try {
				tranScript = jobj.getJSONObject("epurseDTO").getString(
						"tranScript");
			} catch (JSONException e) {
				e.printStackTrace();
                request_finish_deposit_msg();
				// no transcript to write: the deposit ends here
				mDepositHaveErr = true;
				if (mListener != null) {
					mListener.onError(2003);
				}
				return;
			}

			if(UsbDeviceManager.isConnect){
				UsbRequestBean bean = new UsbRequestBean(mHandler,
						1003,
						ConnectionManager.TYPE_USB);
				// The tranScript string from epurseDTO is turned into the card command sent under
				// id 1003.
				bean.request = ParseUtils.getTransriptApdu(tranScript);
				mConnectionManager.requestMessage(bean);
			}else{
				BleRequestBean bean = new BleRequestBean(mHandler,
						1003,
						ConnectionManager.TYPE_BLE);
				bean.request = ParseUtils.getTransriptApdu(tranScript);
				mConnectionManager.requestMessage(bean);
			}

			if (mListener != null) {
				mListener.onStateChange(ECASH_LOAD_DOING_DOING);
			}
		}
	}

	/**
	 * Handles the card's reply to the transcript write. On success it asks the bank to confirm,
	 * sending tags taken from the card's reply.
	 */
	private void handle_ecash_load_doing_msg(Message msg) {
		byte[] value;
		if(UsbDeviceManager.isConnect){
			value = ((UsbResponseBean) msg.obj).response;
		}else{
			value = ((BleResponseBean) msg.obj).response;
		}
		// The first two hex characters of the reply are the card's result byte; "00" means the
		// write succeeded.
		String sub = StringUtils.printHexString(value).substring(0, 2);
		int errorCode = parseBleResponseErr(value);
		if (errorCode != 0) {
			mDepositHaveErr = true;
			if (mListener != null) {
				mListener.onError(2003);
			}
			request_bank_through_marking_correct_msg();
		} else if (!"00".equals(sub)) {
            mSubErrCode = sub;
            // Result "03" reports 2013 and sends nothing more; other nonzero results report 2003
            // and request a correction.
            if("03".equals(sub)) {
                mDepositHaveErr = true;
                if (mListener != null) {
                    mListener.onError(2013);
                }
            } else {
                mSubErrMessage = mContext.getString(R.string.error_unknown_fail);
                mDepositHaveErr = true;
                if (mListener != null) {
                    mListener.onError(2003);
                }
                request_bank_through_marking_correct_msg();
            }
        } else {
			if (mListener != null) {
				mListener.onStateChange(ECASH_LOAD_DOING_OK);
			}
			mDepositWriteCardOk = true;
			// The TLV parse starts at offset 1, after the result byte.
			HashMap<String, Object> tmpTlv0 = TlvUtils.parseTLV(value, 1,
					value.length - 3);
			byte[] dataField = TlvUtils.encodeTlv(tmpTlv0, new String[]{
					"9F33", "9F37", "9F1E", "82", "9F1A", "9A", "DF31", "95", "9F36", "9F26", "9F10"
			});
			HashMap<String, Object> paraMap = new HashMap<String, Object>();
			paraMap.put("staFlag", "0");
			paraMap.put("icSeno", mICCardSeno);
			paraMap.put("dataField", StringUtils.bytesToHex(dataField));
			paraMap.put("siaTermIdt", mDeviceSerial);
			paraMap.put("frontTrsSeq", mBleUuid);

			NetRequestBean bean = new NetRequestBean(mHandler,
					1008,
					ConnectionManager.TYPE_NET);
			bean.url = GlobalConfig.CONFIRM_URL;
			bean.headerMap = ParseUtils.getHeaderMap(mUserId,
					mAccessToken);
			bean.paraMap = paraMap;
			mConnectionManager.requestMessage(bean);

			if (mListener != null) {
				mListener.onStateChange(BANK_THROUGH_MARKING_CONFIRM_DOING);
			}
		}
	}

	/**
	 * Either outcome of the correction ends with a finish request; only a failure reports 2002.
	 */
	private void handle_bank_through_marking_correct_msg(Message msg) {
		JSONObject jobj = ((NetResponseBean) msg.obj).response;
		int errorCode = parseNetResponseErr(jobj);
		if (errorCode != 0) {
			mDepositHaveErr = true;
			if (mListener != null) {
				mListener.onError(2002);
			}
			request_finish_deposit_msg();
		} else {
			if (mListener != null) {
				mListener.onStateChange(BANK_THROUGH_MARKING_CORRECT_OK);
			}
			request_finish_deposit_msg();
		}

	}

	/**
	 * A failed confirm skips finish and goes straight to reading the balance, and that read always
	 * ends in onSuccess, so success can come with isDepositBankConfirmOk false.
	 */
	private void handle_bank_through_marking_confirm_msg(Message msg) {
		JSONObject jobj = ((NetResponseBean) msg.obj).response;
		int errorCode = parseNetResponseErr(jobj);
		if (errorCode != 0) {
			request_read_balance_msg();
		} else {
			if (mListener != null) {
				mListener.onStateChange(BANK_THROUGH_MARKING_CONFIRM_OK);
			}
			mDepositBankConfirmOk = true;
			request_finish_deposit_msg();
		}

	}

	/**
	 * 读电子现金余额
	 */
	private void request_read_balance_msg() {

		if(UsbDeviceManager.isConnect){
			UsbRequestBean bean = new UsbRequestBean(mHandler,
					1009,
					ConnectionManager.TYPE_USB);
			bean.request = "7A0A000100";
			mConnectionManager.requestMessage(bean);
		}else{
			BleRequestBean bean = new BleRequestBean(mHandler,
					1009,
					ConnectionManager.TYPE_BLE);
			bean.request = "7A0A000100";
			mConnectionManager.requestMessage(bean);
		}

		if (mListener != null) {
			mListener.onStateChange(READ_BALANCE_DOING);
		}
	}

	private void handle_read_balance_msg(Message msg) {
		byte[] value = null;
		if(UsbDeviceManager.isConnect){
			value = ((UsbResponseBean) msg.obj).response;
		}else{
			value = ((BleResponseBean) msg.obj).response;
		}
		int errorCode = parseBleResponseErr(value);
		if (errorCode != 0) {
			// The error flag keeps the finish reply from reading again; the load, which is done,
			// ends in onSuccess without a balance.
			mDepositHaveErr = true;
			request_finish_deposit_msg();
			if (mListener != null) {
				mListener.onSuccess();
			}
		} else {
			if (mListener != null) {
				mListener.onStateChange(READ_BALANCE_OK);
			}
			// The parse leaves out the trailing two bytes; the balance is the BCD value under tag
			// "03".
			HashMap<String, Object> tlv = TlvUtils.parseSimpleTLV(value,
					value.length - 2);
			byte[] balanceBytes = (byte[]) tlv.get("03");
			// If tag "03" is missing or empty, mCashCurrentOk stays false but onSuccess is still
			// reported.
			if (balanceBytes != null && balanceBytes.length > 0) {
				mCashCurrent = StringUtils
						.bytesBCDToLong(balanceBytes);
				mCashCurrentOk = true;
			}
			if (mListener != null) {
				mListener.onSuccess();
			}
		}
	}

	/**
	 * The finish reply's content is not checked; only when no error was flagged does the chain go
	 * on to read the balance, which ends the success path.
	 */
	private void handle_finish_deposit_msg(Message msg) {
		if (mListener != null) {
			mListener.onStateChange(FINISH_DEPOSIT_OK);
		}
		if (!mDepositHaveErr) {
			request_read_balance_msg();
		}
	}

	/**
	 * 冲正
	 */
	private void request_bank_through_marking_correct_msg() {
		HashMap<String, Object> paraMap = new HashMap<String, Object>();
		paraMap.put("icSeno", mICCardSeno);
		paraMap.put("frontTrsSeq", mBleUuid);
		paraMap.put("siaTermIdt", mDeviceSerial);

		NetRequestBean bean = new NetRequestBean(mHandler,
				1006,
				ConnectionManager.TYPE_NET);
		bean.url = GlobalConfig.CORRECT_URL;
		bean.headerMap = ParseUtils.getHeaderMap(mUserId,
				mAccessToken);
		bean.paraMap = paraMap;
		mConnectionManager.requestMessage(bean);
		if (mListener != null) {
			mListener.onStateChange(BANK_THROUGH_MARKING_CORRECT_DOING);
		}
	}

	/**
	 * 完成存款操作
	 */
	private void request_finish_deposit_msg() {

		if(UsbDeviceManager.isConnect){
			UsbRequestBean bean = new UsbRequestBean(mHandler,
					1010,
					ConnectionManager.TYPE_USB);
			bean.request = "7AA3010000";
			mConnectionManager.requestMessage(bean);
		}else{
			BleRequestBean bean = new BleRequestBean(mHandler,
					1010,
					ConnectionManager.TYPE_BLE);
			bean.request = "7AA3010000";
			mConnectionManager.requestMessage(bean);
		}

		if (mListener != null) {
			mListener.onStateChange(FINISH_DEPOSIT_DOING);
		}
	}

	/**
	 * Set this before start, or the first EXCHANGE_STATUS_DOING report is missed.
	 */
	public void setOnListener(OnTaskListener onTaskListener) {
		mListener = onTaskListener;
	}

	/**
	 * Stores the request data for a run; it must be called before start. Long.toString unboxes
	 * tranAmt, so a null amount throws here. The outcome flags are not reset.
	 */
	public void init(String userId, String accessToken, String cardNum,
					 Long tranAmt, String password, String passwordRc, String serverRandom,
					 String deviceSerial) {
		mUserId = userId;
		mAccessToken = accessToken;
		mCardNum = cardNum;
		mTranAmt = tranAmt;
		mTranAmtNoPoint = Long.toString(tranAmt);
		mPassword = password;
		mPasswordRc = passwordRc;
		mServerRandom = serverRandom;
		mDeviceSerial = deviceSerial;
	}

	/**
	 * Begins the chain by sending the status-exchange command under id 1001; every later step is
	 * driven by replies to mHandler.
	 */
	public void start() {

		if(UsbDeviceManager.isConnect){
			UsbRequestBean bean = new UsbRequestBean(mHandler,
					1001,
					ConnectionManager.TYPE_USB);
			bean.request = "7AA00100000000";
			mConnectionManager.requestMessage(bean);
		}else{
			BleRequestBean bean = new BleRequestBean(mHandler,
					1001,
					ConnectionManager.TYPE_BLE);
			bean.request = "7AA00100000000";
			mConnectionManager.requestMessage(bean);
		}

		if (mListener != null) {
			mListener.onStateChange(EXCHANGE_STATUS_DOING);
		}
	}

	public String getCardNum() {
		return mCardNum;
	}


	/**
	 * Meaningful only when isCashCurrentOk returns true.
	 */
	public long getCashCurrent() {
		return mCashCurrent;
	}

	public boolean isCashCurrentOk() {
		return mCashCurrentOk;
	}

	public boolean isDepositHaveErr() {
		return mDepositHaveErr;
	}


	public boolean isDepositWriteCardOk() {
		return mDepositWriteCardOk;
	}

	public boolean isDepositBankConfirmOk() {
		return mDepositBankConfirmOk;
	}
}
