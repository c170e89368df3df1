/*
 * Runs a reversal-recovery flow against a card reader. start asks the device, over USB or BLE, for
 * its stored reversal record, and the handler reads the first reply byte to choose the next step.
 * A requesting, unexecuted, processing or failed record goes to the correction service, and a
 * successful one goes to the confirmation service. Once either service accepts, or for the E508
 * status word or an unknown status, the device is told to clear the record. Values parsed from the
 * device reply are held in fields and carried into the network requests. The request headers are
 * built from the user id and token set by init.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.quavovik.minipay.lib.communication.utility.StringUtils;
import com.quavovik.minipay.lib.communication.utility.TlvUtils;

import java.util.HashMap;

/**
 * Each reply arrives on mHandler, whose handle methods either end with onSuccess or onError or
 * issue the next request, so the flow runs as message 1012, then 1006 or 1008, then 1013.
 */
public class CorrectReverseTask extends BaseTask {
    private static final String TAG = "CorrectReverseTask";

    /**
     * Codes passed to onStateChange as each stage succeeds; the idle path reports
     * GET_REVERSAL_INFO_OK followed by REVERSAL_IN_IDLE_OK.
     */
    public static final int GET_REVERSAL_INFO_OK = 1;
    public static final int CLEAR_REVERSAL_INFO_OK = 2;
    public static final int BANK_THROUGH_MARKING_CORRECT_OK = 3;
    public static final int BANK_THROUGH_MARKING_CONFIRM_OK = 4;
    public static final int REVERSAL_IN_IDLE_OK = 5;

    /**
     * Matched against the first reply byte, which is widened with its sign, so bytes 0x80 and
     * above become negative and reach the default branch.
     */
    public static final byte STATUS_IDLE = 0x00;
    public static final byte STATUS_REQUESTING = 0x01;
    public static final byte STATUS_UNEXECUTE = 0x02;
    public static final byte STATUS_PROCESSING = 0x03;
    public static final byte STATUS_SUCCESS = 0x04;
    public static final byte STATUS_FAIL = 0x05;

    private OnTaskListener mListener;
    private String mUserId;
    private String mAccessToken;
    /**
     * Filled from the device reply in handle_get_reverse_info_msg before the correct or confirm
     * request reads them.
     */
    private String mICSeno = "";
    private String mFrontTrsSeq = "";
    private String mDeviceSerial = "";
    private String mCardNumb = "";
    private String mDataField = "";

    /**
     * Holds 0, equal to STATUS_IDLE, until a reply has been parsed.
     */
    private int mReverseStatus;

    UsbDeviceManager usbManager;

    public CorrectReverseTask(ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Created during construction, so it is bound to the looper of the constructing thread and
     * every reply callback runs there. Errors found by handleConnectionError go straight to
     * onError with no business handling; ids 1012, 1013, 1006 and 1008 match the ids given to the
     * requests below.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
            // Basic error handling for message.
            int connErr = handleConnectionError(msg);
            DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message---connErr: "+connErr);
            if (connErr != 0) {
                if (mListener != null) {
                    mListener.onError(connErr);
                }
                super.handleMessage(msg);
                return;
            }

            // Customized business logical handling.
            switch(msg.what) {
                case 1012:
                    handle_get_reverse_info_msg(msg);
                    break;
                case 1013:
                    handle_clear_reversal_info_msg(msg);
                    break;
                case 1006:
                    handle_bank_through_marking_correct_msg(msg);
                    break;
                case 1008:
                    handle_bank_through_marking_confirm_msg(msg);
            }
            // Passed on to BaseTask on both paths; ids not listed reach it untouched.
            super.handleMessage(msg);
        }
    };

    //---------------------------------------------------------------
    // Start
    public void start() {
        // Sends command 7AA3000000 with id 1012 over USB when isUsb is set, otherwise over BLE;
        // the reply is handled by handle_get_reverse_info_msg.
        usbManager=UsbDeviceManager.getInstance(mContext);
        if(UsbDeviceManager.isUsb) {
            ConnectionManager.UsbRequestBean usbRequestBean = new ConnectionManager.UsbRequestBean(mHandler, 1012, ConnectionManager.TYPE_USB);
            usbRequestBean.request = "7AA3000000";
            mConnectionManager.requestMessage(usbRequestBean);
        }else {
            ConnectionManager.BleRequestBean bleRequestBean = new ConnectionManager.BleRequestBean(mHandler, 1012, ConnectionManager.TYPE_BLE);
            bleRequestBean.request = "7AA3000000";
            mConnectionManager.requestMessage(bleRequestBean);
        }
    }

    //---------------------------------------------------------------
    // Getter
    public int getReverseStatus() {
        return mReverseStatus;
    }

    public String getCardNumb() {
        return mCardNumb;
    }

    //---------------------------------------------------------------
    // Setter

    public void setOnListener(OnTaskListener listener) {
        mListener = listener;
    }

    /**
     * Stored for ParseUtils.getHeaderMap in both network requests; starting before init passes
     * null values there.
     */
    public void init(String userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    //-----------------------------------------------------------------
    // Handle messages
    private void handle_get_reverse_info_msg(Message msg) {
        byte[] response = null;
        // msg.obj is cast by the isConnect flag, so the bean type must match the transport that
        // sent the request.
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbResponseBean responseBean = (ConnectionManager.UsbResponseBean) msg.obj;
            response = responseBean.response;
        } else {
            ConnectionManager.BleResponseBean responseBean = (ConnectionManager.BleResponseBean) msg.obj;
            response = responseBean.response;
        }
        int err = parseBleResponseErr(response);
        // Error 2018 is treated like success here, so the status byte is still read.
        if (err == 0||err==2018) {
            if (mListener != null) {
                mListener.onStateChange(GET_REVERSAL_INFO_OK);
            }
            mReverseStatus = response[0];
            switch(mReverseStatus) {
                case STATUS_IDLE:
                    if (mListener != null) {
                        mListener.onStateChange(REVERSAL_IN_IDLE_OK);
                    }
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                    break;
                case STATUS_REQUESTING:
                case STATUS_UNEXECUTE:
                case STATUS_PROCESSING:
                case STATUS_FAIL:
                    // The last two reply bytes form a status word; for example a reply ending E5
                    // 08 gives E508, which reports 508 and then clears the record because no
                    // reversal is needed.
                    String statusWord = StringUtils.bytesToHex(response, response.length - 2, 2);
                    if(statusWord.equals("E203")){
                        mListener.onError(203);
                    }else if(statusWord.equals("E506")){
                        mListener.onError(506);
                    }else if(statusWord.equals("E507")){
                        mListener.onError(507);
                    }else if(statusWord.equals("E508")){
                        mListener.onError(508);
                        //不需要冲正，清除，onError，
                        request_clear_reversal_info_msg();
                    }else {
                        // TLV data sits between the status byte and the status word, so parsing
                        // starts at offset 1 and takes length minus 3 bytes. mDataField keeps the
                        // same span as hex: a 10-byte reply gives 20 hex characters, and
                        // substring(2, 16) keeps the middle 7 bytes.
                        HashMap tlvMap = TlvUtils.parseTLV(response, 1, response.length - 3);
                        mICSeno = StringUtils.bytesToHex((byte[]) tlvMap.get("5F34"));
                        mFrontTrsSeq = StringUtils.bytesToHex((byte[]) tlvMap.get("DF02"));
                        mDeviceSerial = StringUtils.bytesToAsciiString((byte[]) tlvMap.get("DF03"));
                        mDataField = StringUtils.bytesToHex(response);
                        mDataField = mDataField.substring(2, mDataField.length() - 4);
                        request_bank_through_marking_correct_msg();
                    }

                    break;
                case STATUS_SUCCESS:
                    // A successful record is confirmed rather than corrected, and its data field
                    // is rebuilt from only the 13 listed tags, in that order, instead of the raw
                    // span.
                    HashMap tlvMap1 = TlvUtils.parseTLV(response, 1, response.length - 3);
                    mDeviceSerial = StringUtils.bytesToAsciiString((byte[]) tlvMap1.get("DF03"));
                    mFrontTrsSeq = StringUtils.bytesToHex((byte[]) tlvMap1.get("DF02"));
                    mICSeno = StringUtils.bytesToHex((byte[]) tlvMap1.get("5F34"));
                    mDataField = StringUtils.bytesToHex(TlvUtils.encodeTlv(tlvMap1,
                            new String[] {"9F33", "95", "9F37", "9F1E", "9F10", "9F26", "9F36", "82", "9F1A", "9A", "5A", "5F34","DF31"}));
                    request_bank_through_marking_confirm_msg();
                    break;
                default:
                    // Any other status byte, including negative ones, skips the network and clears
                    // the record.
                    request_clear_reversal_info_msg();
                    break;
            }
        } else {
            // Other device errors end the flow without a clear.
            if (mListener != null) {
                mListener.onError(err);
            }
        }
    }

    /**
     * Ends the flow: a clean reply to the clear command reports CLEAR_REVERSAL_INFO_OK and then
     * onSuccess, and anything else reports the parsed error.
     */
    private void handle_clear_reversal_info_msg(Message msg) {
        byte[] response = null;
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbResponseBean responseBean = (ConnectionManager.UsbResponseBean) msg.obj;
            response = responseBean.response;
        } else {
            ConnectionManager.BleResponseBean responseBean = (ConnectionManager.BleResponseBean) msg.obj;
            response = responseBean.response;
        }

        int err = parseBleResponseErr(response);
        if (err != 0) {
            if (mListener != null) {
                mListener.onError(err);
            }
        } else {
            if (mListener != null) {
                mListener.onStateChange(CLEAR_REVERSAL_INFO_OK);
            }

            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    /**
     * Runs when the server answers the confirm request; on acceptance the device record is
     * cleared, and final success is reported by the clear handler.
     */
    private void handle_bank_through_marking_confirm_msg(Message msg) {
        ConnectionManager.NetResponseBean responseBean = (ConnectionManager.NetResponseBean) msg.obj;
        int err = parseNetResponseErr(responseBean.response);
        // A refused confirm is reported and ends the flow: the stored reversal stays for a retry.
        if (err != 0) {
            if (mListener != null) {
                mListener.onError(err);
            }
            return;
        }
        if (mListener != null) {
            mListener.onStateChange(BANK_THROUGH_MARKING_CONFIRM_OK);
        }
        request_clear_reversal_info_msg();
    }

    /**
     * Runs when the server answers the correct request; on acceptance the device record is
     * cleared, and final success is reported by the clear handler.
     */
    private void handle_bank_through_marking_correct_msg(Message msg) {
        ConnectionManager.NetResponseBean responseBean = (ConnectionManager.NetResponseBean) msg.obj;
        int err = parseNetResponseErr(responseBean.response);
        // A refused correction is reported and ends the flow: the stored reversal stays for a retry.
        if (err != 0) {
            if (mListener != null) {
                mListener.onError(err);
            }
            return;
        }
        if (mListener != null) {
            mListener.onStateChange(BANK_THROUGH_MARKING_CORRECT_OK);
        }
        request_clear_reversal_info_msg();
    }
    //----------------------------------------------------------------------

    private void request_clear_reversal_info_msg() {
        // Command 7AA3010000 goes out with id 1013 on the transport named by isConnect, and its
        // reply lands in handle_clear_reversal_info_msg.
        if (UsbDeviceManager.isConnect) {
            ConnectionManager.UsbRequestBean usbRequestBean = new ConnectionManager.UsbRequestBean(mHandler, 1013, ConnectionManager.TYPE_USB);
            usbRequestBean.request = "7AA3010000";
            mConnectionManager.requestMessage(usbRequestBean);
        } else {
            ConnectionManager.BleRequestBean bleRequestBean = new ConnectionManager.BleRequestBean(mHandler, 1013, ConnectionManager.TYPE_BLE);
            bleRequestBean.request = "7AA3010000";
            mConnectionManager.requestMessage(bleRequestBean);
        }
    }

    /**
     * Sends the raw reply span and the parsed tag values to CORRECT_URL under id 1006, so the
     * reversal-info handler must have filled the fields first.
     */
    private void request_bank_through_marking_correct_msg() {
        HashMap paraMap = new HashMap<String, Object>();
        paraMap.put("icSeno", mICSeno);
        paraMap.put("frontTrsSeq", mFrontTrsSeq);
        paraMap.put("siaTermIdt", mDeviceSerial);
        paraMap.put("dataField", mDataField);

        ConnectionManager.NetRequestBean requestBean = new ConnectionManager.NetRequestBean(mHandler, 1006, ConnectionManager.TYPE_NET);
        requestBean.url = GlobalConfig.CORRECT_URL;
        requestBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
        requestBean.paraMap = paraMap;
        mConnectionManager.requestMessage(requestBean);
    }

    /**
     * Sends the same values as the correct request plus staFlag "0" to CONFIRM_URL under id 1008;
     * here dataField holds the re-encoded tag list.
     */
    private void request_bank_through_marking_confirm_msg() {
        HashMap paraMap = new HashMap<String, Object>();
        paraMap.put("staFlag", "0");
        paraMap.put("icSeno", mICSeno);
        paraMap.put("dataField", mDataField);
        paraMap.put("siaTermIdt", mDeviceSerial);
        paraMap.put("frontTrsSeq", mFrontTrsSeq);

        ConnectionManager.NetRequestBean requestBean = new ConnectionManager.NetRequestBean(mHandler, 1008, ConnectionManager.TYPE_NET);
        requestBean.url = GlobalConfig.CONFIRM_URL;
        requestBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
        requestBean.paraMap = paraMap;
        mConnectionManager.requestMessage(requestBean);
    }
}
