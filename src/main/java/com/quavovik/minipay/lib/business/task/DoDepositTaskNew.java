/*
 * Runs one deposit (load) onto an electronic-cash card as a chain of asynchronous requests whose
 * replies all return to one Handler, keyed by request id. After init and setOnListener, start
 * sends the card's opening command (1001), and each reply handler sends the next request: load
 * start on the card (1002), bank marking on the server (1005), writing the bank transcript to the
 * card (1003), bank confirmation (1008), finish on the card (1010) and balance read (1009).
 * Failures branch to a pending-load query on the card (1012) and, when needed, a correction
 * request to the server (1006) before finishing. Each card request goes over USB when
 * UsbDeviceManager.isConnect is set and over BLE otherwise. The outcome is left in flags and the
 * balance, which the getters expose.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.business.R;
import com.quavovik.minipay.lib.business.utility.DatetimeUtils;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：存款交易处理
 */

public class DoDepositTaskNew extends BaseTask {

    private static final String TAG = "DoDepositTask";

    /**
     * Values of the first reply byte of the pending-load query (1012), which
     * handle_get_reverse_info_msg switches on. IDLE and SUCCESS only finish, and the other four
     * lead to a status-word check and possibly a correction.
     */
    public static final byte STATUS_IDLE = 0x00;//idle
    public static final byte STATUS_REQUESTING = 0x01;//request
    public static final byte STATUS_UNEXECUTE = 0x02;//unexecute
    public static final byte STATUS_PROCESSING = 0x03;//processing
    public static final byte STATUS_SUCCESS = 0x04;//success
    public static final byte STATUS_FAIL = 0x05;//fail

    /**
     * Progress codes passed to onStateChange in DOING/OK pairs: DOING when a request is sent, OK
     * when its reply passes the error check. The numbers follow the step names, not the run order,
     * since the bank marking (5, 6) runs before the card write (7, 8).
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
    public static final int GET_REVERSAL_INFO_DOING = 17;
    public static final int GET_REVERSAL_INFO_OK = 18;

    /**
     * The pending-load path and the 2003 report in handle_finish_deposit_msg call this without a
     * null check, so a listener must be set before start whenever those paths can run.
     */
    private BaseTask.OnTaskListener mListener;
    /**
     * Receives the reply to every request this task sends: each request bean is built with this
     * Handler and a message id, and that id comes back in msg.what.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handleMessage: " + msg.what);

            // handleConnectionError from BaseTask returns non-zero when the transport failed. In
            // that case the reply is not parsed and, apart from the case below, the deposit ends
            // in onError.
            int errCode = handleConnectionError(msg);
            if (errCode != 0) {
                boolean ignoreError = false;
                switch (errCode) {
                    // A 2006 or 2010 connection error on the bank confirmation (1008) arrives
                    // after the card write has succeeded, because 1008 is only sent then. Instead
                    // of failing, the task reads the balance.
                    case 2006:
                    case 2010: {
                        switch (((ConnectionManager.BaseBean) msg.obj).messageId) {
                            case 1008: {
                                ignoreError = true;
                                request_read_balance_msg();
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!ignoreError) {
                    mDepositHaveErr = true;
                    if (mListener != null) {
                        mListener.onError(errCode);
                    }
                }
            } else {
                // Dispatches by request id to that step's handler; an id with no case here is
                // ignored.
                switch (msg.what) {
                    case 1001: {
                        handle_exchange_status_msg(msg);
                        break;
                    }
                    case 1002: {
                        handle_ecash_load_start_msg(msg);
                        break;
                    }
                    case 1003: {
                        handle_ecash_load_doing_msg(msg);
                        break;
                    }
                    case 1005: {
                        handle_bank_through_marking_msg(msg);
                        break;
                    }
                    case 1008: {
                        handle_bank_through_marking_confirm_msg(msg);
                        break;
                    }
                    case 1009: {
                        handle_read_balance_msg(msg);
                        break;
                    }
                    case 1010: {
                        handle_finish_deposit_msg(msg);
                        break;
                    }

                    case 1012: {
                        handle_get_reverse_info_msg(msg);
                        break;
                    }
                    case 1006: {
                        handle_bank_through_marking_correct_msg(msg);
                        break;
                    }
                }
            }


            super.handleMessage(msg);
        }
    };


    /**
     * Outcome flags read through the getters once the task ends: a balance was read, some step
     * failed, the transcript was written to the card, and the bank confirmed the write.
     */
    private boolean mCashCurrentOk = false;
    private boolean mDepositHaveErr = false;
    private boolean mDepositWriteCardOk = false;
    private boolean mDepositBankConfirmOk = false;
    /**
     * Sent as frontTrsSeq. A new value from ParseUtils.getUuid is made at load start, and tag DF02
     * from the card replaces it when a pending load is corrected.
     */
    private String mBleUuid;
    /**
     * The plain decimal string of tranAmt, e.g. 1500 becomes "1500", used in the load-start
     * command.
     */
    private String mTranAmtNoPoint;


    private String mAccessToken;
    private String mUserId;

    private String mCardNum;
    private Long mTranAmt;
    private long mCashCurrent;
    /**
     * The password fields and server random are forwarded as given in passwordDTO. mICCardSeno is
     * tag 5F34 from the card. mDeviceSerial comes from init or, on correction, from tag DF03.
     */
    private String mPassword, mPasswordRc, mServerRandom, mDeviceSerial, mICCardSeno;

    /**
     * Hex of the pending-load reply without its first byte and its two-byte status word, sent as
     * dataField in the correction request.
     */
    private String mDataField;
    /**
     * Set when the bank marking fails with an ordinary code or lacks its transcript, when the card
     * reports a pending load that needs correcting, or when a failed step finds no pending load.
     * handle_finish_deposit_msg then reports error 2003 with the saved sub code and message.
     */
    private boolean isCorrentFlag;
    /**
     * Sub code and message saved whenever isCorrentFlag is set, then copied into BaseTask's sub
     * error fields when the finish reply arrives.
     */
    private String correntCode;
    private String correntMessage;

    public DoDepositTaskNew(ConnectionManager manager) {
        super(manager);
    }


    //正在进行查询卡内余额操作
    private void handle_read_balance_msg(Message msg) {
        // The raw reply is taken from the USB or BLE bean by the current transport flag, so the
        // cast assumes the same transport as when the request was sent.
        byte[] response;
        if (UsbDeviceManager.isConnect) {
            response = ((ConnectionManager.UsbResponseBean) msg.obj).response;
        } else {
            response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        }

        int errCode = parseBleResponseErr(response);
        if (errCode != 0) {
            // A failed balance read still sends the finish command, so the card session is always
            // closed. The error flag keeps the finish reply from reading again, and the load, which
            // is done, ends in onSuccess without a balance.
            mDepositHaveErr = true;
            request_finish_deposit_msg();
            if (mListener != null)
                mListener.onSuccess();
        } else {
            if (mListener != null)
                mListener.onStateChange(READ_BALANCE_OK);
            // Parses all bytes except the two-byte status word. Tag 03 holds the balance as BCD,
            // so bytes 00 01 50 give 150. If the tag is missing or empty, mCashCurrentOk stays
            // false, but onSuccess is still called.
            HashMap<String, byte[]> tlvMap = TlvUtils.parseSimpleTLV(response, response.length - 2);
            byte[] cashCurrentBytes = tlvMap.get("03");
            if (cashCurrentBytes != null && cashCurrentBytes.length > 0) {
                mCashCurrent = StringUtils.bytesBCDToLong(cashCurrentBytes);
                mCashCurrentOk = true;
            }

            if (mListener != null)
                mListener.onSuccess();
        }
    }

    /**
     * Reply to the correction request (1006). Both outcomes send the finish command. A failure
     * first reports 2002, and mDepositHaveErr keeps the finish reply from reading the balance.
     */
    private void handle_bank_through_marking_correct_msg(Message msg) {
        ConnectionManager.NetResponseBean newBean = (ConnectionManager.NetResponseBean) msg.obj;
        int errCode = parseNetResponseErr(newBean.response);
        if (errCode != 0) {
            mDepositHaveErr = true;
            if (mListener != null) {
                mListener.onError(2002);
            }
            request_finish_deposit_msg();
        } else {
            if (mListener != null)
                mListener.onStateChange(BANK_THROUGH_MARKING_CORRECT_OK);
            request_finish_deposit_msg();
        }
    }

    //正在进行卡片初始化操作
    private void handle_exchange_status_msg(Message msg) {
        byte[] response;
        if (UsbDeviceManager.isConnect) {
            response = ((ConnectionManager.UsbResponseBean) msg.obj).response;
        } else {
            response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        }
        // A card error at this first step only reports onError. No load has started, so no query
        // or finish command is sent.
        int errCode = parseBleResponseErr(response);
        if (errCode != 0) {
            mDepositHaveErr = true;
            if (mListener != null) {
                mListener.onError(errCode);
            }
        } else {
            if (mListener != null) {
                mListener.onStateChange(EXCHANGE_STATUS_OK);
            }

            // The timestamp loses its century, so "yyyyMMdd HHmmss" becomes "yyMMdd HHmmss". Split
            // at the space, its two halves are the date and time fields of the load-start command.
            String curTime = DatetimeUtils.getDateTime("yyyyMMdd HHmmss");
            String dateTime = curTime.substring(2, curTime.length());
            // A fresh sequence is made for each deposit and kept, because the bank marking and the
            // confirmation both send this value as frontTrsSeq.
            mBleUuid = ParseUtils.getUuid();
            String startApdu = ParseUtils.getApduStart(mTranAmtNoPoint, dateTime.split(" ")[0], dateTime.split(" ")[1], mBleUuid);

            if (UsbDeviceManager.isConnect) {
                ConnectionManager.UsbRequestBean newBean = new ConnectionManager.UsbRequestBean(mHandler, 1002, ConnectionManager.TYPE_USB);
                newBean.request = startApdu;
                mConnectionManager.requestMessage(newBean);
            } else {
                ConnectionManager.BleRequestBean newBean = new ConnectionManager.BleRequestBean(mHandler, 1002, ConnectionManager.TYPE_BLE);
                newBean.request = startApdu;
                mConnectionManager.requestMessage(newBean);
            }
            if (mListener != null) {
                mListener.onStateChange(ECASH_LOAD_START_DOING);
            }
        }
    }

    private void handle_ecash_load_start_msg(Message msg) {
        byte[] response;
        if (UsbDeviceManager.isConnect) {
            response = ((ConnectionManager.UsbResponseBean) msg.obj).response;
        } else {
            response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        }
        StringUtils.printHexString(response);
        int errCode = parseBleResponseErr(response);
        if (errCode != 0) {
            mDepositHaveErr = true;
            if (mListener != null) {
                mListener.onError(errCode);
            }
        } else {
            if (mListener != null) {
                mListener.onStateChange(ECASH_LOAD_START_OK);
            }
            // The reply is TLV data followed by a two-byte status word, so parsing stops two bytes
            // before the end.
            HashMap<String, byte[]> tlvMap = TlvUtils.parseTLV(response, 0, response.length - 2);
            // Tag 5A is the card number in hex, and an odd-length number is padded with a trailing
            // F. For example, 19 digits in 10 bytes read as 20 hex chars, so the F is dropped
            // before comparing with the number given to init.
            String cardNum = StringUtils.bytesToHex(tlvMap.get("5A"));
            if (cardNum.endsWith("F")) {
                cardNum = cardNum.substring(0, cardNum.length() - 1);
            }
            // A card other than the one given to init ends the deposit with 2014 before anything
            // is sent to the bank.
            if (!cardNum.equals(mCardNum)) {
                mDepositHaveErr = true;
                if (mListener != null) {
                    mListener.onError(2014);
                }
            } else {
                // Re-encodes the listed tags, in this order, into the dataField sent to the bank.
                // Tag 5F34 is also kept on its own as the card sequence number for later requests.
                byte[] initFields = TlvUtils.encodeTlv(tlvMap, new String[]{"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02", "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "5A", "5F34"});

                mICCardSeno = StringUtils.bytesToHex(tlvMap.get("5F34"));
                // passwordDTO is nested as {"data": {CardPwd, CardPwd_RC, RS}} inside the request
                // parameters.
                HashMap<String, String> passwordDto = new HashMap<String, String>();
                passwordDto.put("CardPwd", mPassword);
                passwordDto.put("CardPwd_RC", mPasswordRc);
                passwordDto.put("RS", mServerRandom);
                HashMap<String, Object> passwordDtoMap = new HashMap<String, Object>();
                passwordDtoMap.put("data", passwordDto);

                HashMap<String, Object> paraMap = new HashMap<String, Object>();
                paraMap.put("cardNum", mCardNum);
                paraMap.put("tranAmt", Long.toString(mTranAmt));
                paraMap.put("depType", "1");
                paraMap.put("icSeno", mICCardSeno);
                paraMap.put("dataField", StringUtils.bytesToHex(initFields));
                paraMap.put("passwordDTO", passwordDtoMap);
                paraMap.put("siaTermIdt", mDeviceSerial);
                paraMap.put("frontTrsSeq", mBleUuid);
                paraMap.put("custNo", mUserId);

                ConnectionManager.NetRequestBean newBean = new ConnectionManager.NetRequestBean(mHandler, 1005, ConnectionManager.TYPE_NET);
                newBean.url = GlobalConfig.DEPOSIT_URL;
                newBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
                newBean.paraMap = paraMap;
                mConnectionManager.requestMessage(newBean);
                if (mListener != null) {
                    mListener.onStateChange(BANK_THROUGH_MARKING_DOING);
                }
            }
        }
    }

    private void handle_ecash_load_doing_msg(Message msg) {
        byte[] response;
        if (UsbDeviceManager.isConnect) {
            response = ((ConnectionManager.UsbResponseBean) msg.obj).response;
        } else {
            response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        }
        // The first reply byte, as two hex chars, is the card's own result for the write, and "00"
        // means written. It is read before the error check but used only when that check passes.
        String respCode = StringUtils.printHexString(response).substring(0, 2);
        int errCode = parseBleResponseErr(response);
        // Once the transcript has been sent, every failure, whether a card error or a non-00
        // result, queries the card for a pending load (1012) instead of reporting at once. A
        // non-00 result also saves its code and a generic message as the sub error.
        if (errCode != 0) {
            mDepositHaveErr = true;
            if (mListener != null) {
            }
            request_get_reverse_info_msg();

        } else {
            if (!"00".equals(respCode)) {
                mSubErrCode = respCode;
                if ("03".equals(respCode)) {
                    mDepositHaveErr = true;
                    mSubErrMessage = mContext.getString(R.string.error_unknown_fail);
                    request_get_reverse_info_msg();
                } else {
                    mSubErrMessage = mContext.getString(R.string.error_unknown_fail);
                    mDepositHaveErr = true;
                    if (mListener != null) {
                    }
                    request_get_reverse_info_msg();
                }
            } else {
                if (mListener != null) {
                    mListener.onStateChange(ECASH_LOAD_DOING_OK);
                }
                mDepositWriteCardOk = true;
                // The success reply wraps its TLV data in one result byte and a two-byte status
                // word, so parsing starts at offset 1 and covers length-3 bytes.
                HashMap<String, byte[]> tlvMap = TlvUtils.parseTLV(response, 1, response.length - 3);
                byte[] confirmFields = TlvUtils.encodeTlv(tlvMap, new String[]{"9F33", "9F37", "9F1E", "82", "9F1A", "9A", "DF31", "95", "9F36", "9F26", "9F10"});

                HashMap<String, Object> paraMap = new HashMap<String, Object>();
                // The confirmation reuses the icSeno, siaTermIdt and frontTrsSeq sent with the
                // bank marking, together with the card's confirm fields.
                paraMap.put("staFlag", "0");
                paraMap.put("icSeno", mICCardSeno);
                paraMap.put("dataField", StringUtils.bytesToHex(confirmFields));
                paraMap.put("siaTermIdt", mDeviceSerial);
                paraMap.put("frontTrsSeq", mBleUuid);
                ConnectionManager.NetRequestBean newBean = new ConnectionManager.NetRequestBean(mHandler, 1008, ConnectionManager.TYPE_NET);
                newBean.url = GlobalConfig.CONFIRM_URL;
                newBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
                newBean.paraMap = paraMap;
                mConnectionManager.requestMessage(newBean);

                if (mListener != null) {
                    mListener.onStateChange(BANK_THROUGH_MARKING_CONFIRM_DOING);
                }
            }
        }

    }

    private void handle_bank_through_marking_msg(Message msg) {
        ConnectionManager.NetResponseBean newBean = (ConnectionManager.NetResponseBean) msg.obj;
        JSONObject response = newBean.response;
        int errCode = parseNetResponseErr(response);
        if (errCode != 0) {
            String subErrCode = getSubErrCode();
            // These five sub codes go to the pending-load query, like a failed card write. Any
            // other failure saves its sub code and message for a 2003 report and only finishes the
            // card session.
            if ("51C0008".equals(subErrCode) || "51C0009".equals(subErrCode) || "0000002".equals(subErrCode) || "59EEEEE".equals(subErrCode) || "9999999".equals(subErrCode)) {
                mDepositHaveErr = true;
                request_get_reverse_info_msg();

            } else {
                isCorrentFlag = true;
                correntCode = getSubErrCode();
                correntMessage = getmSubErrMessage();
                // mDepositHaveErr is set after the finish request is sent but before its reply is
                // handled, because replies arrive later through this Handler. It stops the finish
                // reply from reading the balance.
                request_finish_deposit_msg();
                mDepositHaveErr = true;


            }
        } else {
            if (mListener != null) {
                mListener.onStateChange(BANK_THROUGH_MARKING_OK);
            }
            // Without epurseDTO or its tranScript field there is nothing to write: the card session
            // is finished and the finish reply reports the failure.
            String tranScript = "";
            try {
                JSONObject epurseDto = response.getJSONObject("epurseDTO");
                tranScript = epurseDto.getString("tranScript");
            } catch (JSONException e) {
                e.printStackTrace();
                isCorrentFlag = true;
                correntCode = getSubErrCode();
                correntMessage = getmSubErrMessage();
                mDepositHaveErr = true;
                request_finish_deposit_msg();
                return;
            }
            // The transcript from the bank is wrapped in a card command and written. Its reply
            // (1003) decides between the bank confirmation and the pending-load query.
            if (UsbDeviceManager.isConnect) {
                ConnectionManager.UsbRequestBean newBean2 = new ConnectionManager.UsbRequestBean(mHandler, 1003, ConnectionManager.TYPE_USB);
                newBean2.request = ParseUtils.getTransriptApdu(tranScript);
                mConnectionManager.requestMessage(newBean2);
            } else {
                ConnectionManager.BleRequestBean newBean2 = new ConnectionManager.BleRequestBean(mHandler, 1003, ConnectionManager.TYPE_BLE);
                newBean2.request = ParseUtils.getTransriptApdu(tranScript);
                mConnectionManager.requestMessage(newBean2);
            }

            if (mListener != null) {
                mListener.onStateChange(ECASH_LOAD_DOING_DOING);
            }
        }
    }

    private void handle_bank_through_marking_confirm_msg(Message msg) {
        ConnectionManager.NetResponseBean newBean = (ConnectionManager.NetResponseBean) msg.obj;
        JSONObject response = newBean.response;
        int errCode = parseNetResponseErr(response);
        // A failed bank confirmation goes straight to the balance read without the finish command
        // and sets no error flag, so the deposit ends in onSuccess. Only mDepositBankConfirmOk
        // staying false shows the failure.
        if (errCode != 0) {
            request_read_balance_msg();
        } else {
            if (mListener != null) {
                mListener.onStateChange(BANK_THROUGH_MARKING_CONFIRM_OK);
            }
            mDepositBankConfirmOk = true;
            request_finish_deposit_msg();
        }
    }

    private void handle_finish_deposit_msg(Message msg) {
        // The saved code and message are copied on every finish reply, and are null when no
        // correction was flagged, so onError(2003) carries the step that failed. Without an error,
        // the task goes on to the balance read; after an error, no further request is sent.
        setSubErrCode(correntCode);
            setSubErrMessage(correntMessage);
        if (isCorrentFlag) {
            mListener.onError(2003);
        }
        if (mListener != null) {
            mListener.onStateChange(FINISH_DEPOSIT_OK);
        }
        if (!mDepositHaveErr) {
            request_read_balance_msg();
        }

    }

    private void handle_get_reverse_info_msg(Message msg) {

        byte[] response;
        if (UsbDeviceManager.isConnect) {
            response = ((ConnectionManager.UsbResponseBean) msg.obj).response;
        } else {
            response = ((ConnectionManager.BleResponseBean) msg.obj).response;
        }
        int errCode = parseBleResponseErr(response);
        // Error 2018 is let through, and the reply is parsed as on success. Any other card error
        // ends with onError and no finish command.
        if (errCode != 0 && errCode != 2018) {
            if (mListener != null) {
                mListener.onError(errCode);
            }
        } else {
            mListener.onStateChange(GET_REVERSAL_INFO_OK);
            // The first byte is the state of the card's last load, matched against the STATUS_
            // constants.
            byte reverseStatus = response[0];
            switch (reverseStatus) {
                case STATUS_IDLE://idle finish
                    // Nothing to correct, but the failed step is still reported by the finish reply.
                    isCorrentFlag = true;
                    correntCode = getSubErrCode();
                    correntMessage = getmSubErrMessage();
                    request_finish_deposit_msg();
                    break;

                case STATUS_REQUESTING://request correct
                case STATUS_PROCESSING://processing correct
                case STATUS_UNEXECUTE://unexecute correct
                case STATUS_FAIL://fail correct
                {
                    // The last two reply bytes, as hex, select a card error. E203, E506, E507 and
                    // E508 are reported as 203, 506, 507 and 508 and end the task. Any other
                    // status word starts a correction.
                    String statusWord = StringUtils.bytesToHex(response, response.length - 2, 2);
                    if (statusWord.equals("E203")) {
                        mListener.onError(203);

                    } else if ((statusWord.equals("E506"))) {
                        mListener.onError(506);
                    } else if ((statusWord.equals("E507"))) {
                        mListener.onError(507);
                    } else if ((statusWord.equals("E508"))) {
                        mListener.onError(508);
                    } else {

                        isCorrentFlag = true;
                        correntCode = getSubErrCode();
                        correntMessage = getmSubErrMessage();

                        // For the correction, tag 5F34, tag DF02 (as the sequence) and tag DF03
                        // (as an ASCII device serial) replace the values from this run.
                        HashMap<String, byte[]> tlvMap = TlvUtils.parseTLV(response, 1, response.length - 3);
                        mICCardSeno = StringUtils.bytesToHex(tlvMap.get("5F34"));
                        mBleUuid = StringUtils.bytesToHex(tlvMap.get("DF02"));
                        mDeviceSerial = StringUtils.bytesToAsciiString(tlvMap.get("DF03"));

                        // For an n-byte reply the hex has 2n chars, and substring(2, 2n-4) drops
                        // the first byte and the status word. For example, 10 bytes give chars 2
                        // to 16, which are the 7 bytes in between.
                        mDataField = StringUtils.bytesToHex(response);
                        mDataField = mDataField.substring(2, mDataField.length() - 4);
                        request_bank_through_marking_correct_msg();
                    }
                    break;
                }
                // A completed or unknown load state only finishes the card session, and this
                // branch flags no 2003 report. Each call to the query in this class sets
                // mDepositHaveErr first, so the finish reply reads no balance.
                case STATUS_SUCCESS: {
                    request_finish_deposit_msg();
                    break;
                }
                default: {
                    request_finish_deposit_msg();
                    break;
                }
            }
        }
    }

    /**
     * Must run before start, because the amount, card number and credentials are used from the
     * load-start step onward. tranAmt is unboxed by Long.toString, so it must not be null.
     */
    public void init(String userId, String accessToken, String cardNum, Long tranAmt, String password, String passwordRc, String serverRandom, String deviceSerial) {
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

    public void setOnListener(BaseTask.OnTaskListener listener) {
        mListener = listener;
    }

    /**
     * Opens the card session with the exchange-status command (1001). Every later step follows
     * from its reply through mHandler.
     */
    public void start() {
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbRequestBean newBean = new ConnectionManager.UsbRequestBean(mHandler, 1001, ConnectionManager.TYPE_USB);
            newBean.request = "7AA00100000000";
            mConnectionManager.requestMessage(newBean);
        } else {
            ConnectionManager.BleRequestBean newBean = new ConnectionManager.BleRequestBean(mHandler, 1001, ConnectionManager.TYPE_BLE);
            newBean.request = "7AA00100000000";
            mConnectionManager.requestMessage(newBean);
        }
        if (mListener != null) {
            mListener.onStateChange(EXCHANGE_STATUS_DOING);
        }
    }

    /**
     * Sends the pending-load record prepared in handle_get_reverse_info_msg to the correction URL.
     * Its reply (1006) leads to the finish command either way.
     */
    private void request_bank_through_marking_correct_msg() {
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("icSeno", mICCardSeno);
        paraMap.put("frontTrsSeq", mBleUuid);
        paraMap.put("siaTermIdt", mDeviceSerial);
        paraMap.put("dataField", mDataField);
        ConnectionManager.NetRequestBean newBean = new ConnectionManager.NetRequestBean(mHandler, 1006, ConnectionManager.TYPE_NET);
        newBean.url = GlobalConfig.CORRECT_URL;
        newBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
        newBean.paraMap = paraMap;
        mConnectionManager.requestMessage(newBean);
        if (mListener != null) {
            mListener.onStateChange(BANK_THROUGH_MARKING_CORRECT_DOING);
        }
    }

    /**
     * Closes the card session. handle_finish_deposit_msg then reads the balance when no error was
     * recorded, and otherwise stops.
     */
    private void request_finish_deposit_msg() {
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbRequestBean newBean = new ConnectionManager.UsbRequestBean(mHandler, 1010, ConnectionManager.TYPE_USB);
            newBean.request = "7AA3010000";
            mConnectionManager.requestMessage(newBean);
        } else {
            ConnectionManager.BleRequestBean newBean = new ConnectionManager.BleRequestBean(mHandler, 1010, ConnectionManager.TYPE_BLE);
            newBean.request = "7AA3010000";
            mConnectionManager.requestMessage(newBean);
        }
        if (mListener != null) {
            mListener.onStateChange(FINISH_DEPOSIT_DOING);
        }
    }

    /**
     * 读取余额
     */
    private void request_read_balance_msg() {
        // The reply (1009) ends the task with onSuccess whether or not a balance could be read. A
        // failed read also sends the finish command.
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbRequestBean newBean = new ConnectionManager.UsbRequestBean(mHandler, 1009, ConnectionManager.TYPE_USB);
            newBean.request = "7A0A000100";
            mConnectionManager.requestMessage(newBean);
        } else {
            ConnectionManager.BleRequestBean newBean = new ConnectionManager.BleRequestBean(mHandler, 1009, ConnectionManager.TYPE_BLE);
            newBean.request = "7A0A000100";
            mConnectionManager.requestMessage(newBean);
        }
        if (mListener != null) {
            mListener.onStateChange(READ_BALANCE_DOING);
        }
    }


    /**
     * Asks the card for the state of its last load (1012). handle_get_reverse_info_msg then
     * corrects, finishes or fails according to the reply's first byte and status word.
     */
    public void request_get_reverse_info_msg() {
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbRequestBean newBean = new ConnectionManager.UsbRequestBean(mHandler, 1012, ConnectionManager.TYPE_USB);
            newBean.request = "7AA3000000";
            mConnectionManager.requestMessage(newBean);
        } else {
            ConnectionManager.BleRequestBean newBean = new ConnectionManager.BleRequestBean(mHandler, 1012, ConnectionManager.TYPE_BLE);
            newBean.request = "7AA3000000";
            mConnectionManager.requestMessage(newBean);
        }
        mListener.onStateChange(GET_REVERSAL_INFO_DOING);
    }

    /**
     * These flags are meaningful once the listener has received onSuccess or onError.
     */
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

    /**
     * Valid only when isCashCurrentOk is true; otherwise it is 0 on a new task.
     */
    public long getCashCurrent() {
        return mCashCurrent;
    }

    public String getCardNum() {
        return mCardNum;
    }
}
