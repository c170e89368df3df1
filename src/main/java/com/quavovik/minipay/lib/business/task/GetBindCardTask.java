/*
 * Fetches the cards bound to a customer and fills a caller-supplied list with them. init stores
 * the user id, the token and the target ArrayList, and start posts custNo and a fixed bankId under
 * request code 1050. mHandler hands the reply to handle_get_bind_cards_msg, which checks
 * serviceResponse.responseCode, builds one CustCardBean per custCardList entry, and reports
 * onSuccess or onError. After a failure, getResponseMsg and getMsgCode expose the text the parser
 * assembled.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quavovik.minipay.lib.business.bean.CustCardBean;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBindCardTask extends BaseTask {
	private static final String TAG = " GetBindCardTask ";
	private String mAccessToken;
	private String userId;
	private String msgCode;
	private String responseMsg;
	private ArrayList<CustCardBean> mList;
	private OnTaskListener mListener;
	/**
	 * Unlike the other handlers in this package, this one runs super.handleMessage first. An error
	 * code from handleConnectionError goes to onError, and the reply is not parsed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
	    	DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
	    	int errCode = handleConnectionError(msg);
	    	if (errCode != 0) {
	    		if (mListener != null) {
	    			mListener.onError(errCode);
	    		}
	    		super.handleMessage(msg);
		    }else {
		        switch (msg.what) {
				case 1050:
					handle_get_bind_cards_msg(msg);
					break;
				default:
					break;
				}
			}
		}
	};
	public GetBindCardTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	/**
	 * The list is kept by reference. Each reply clears and refills this same object, so the caller
	 * reads its results from its own list after onSuccess.
	 */
	public void init(String userId, String accessToken, ArrayList<CustCardBean> mList) {
		this.userId = userId;
		this.mAccessToken = accessToken;
		this.mList = mList;
	}
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	public void start() {
		
		HashMap<String, Object> para = new HashMap<>();
		para.put("custNo", userId);
		para.put("bankId", "BOC");

		ConnectionManager.NetRequestBean request = new ConnectionManager.NetRequestBean(mHandler, 1050, ConnectionManager.TYPE_NET);
		request.url = GlobalConfig.GET_BIND_CRADS_URL;
		request.headerMap = ParseUtils.getHeaderMap(userId, mAccessToken);
		request.paraMap = para;
		mConnectionManager.requestMessage(request);	
	}
	private void handle_get_bind_cards_msg(Message msg){
		ConnectionManager.NetResponseBean netResponseBean = (ConnectionManager.NetResponseBean)msg.obj;
		JSONObject json = netResponseBean.response;
		// The list is cleared before parsing. Every error path below therefore leaves it empty or,
		// if an entry fails mid-loop, holding only the entries read before that one.
		mList.clear();
		
		try {
			JSONObject serviceResponse = json.getJSONObject("serviceResponse");
			String responseCode = serviceResponse.getString("responseCode");
			responseMsg = serviceResponse.getString("responseMsg");
			// Any code other than "card.0000" counts as an error. responseMsg then carries both
			// parts, so code X and text Y give "X \n Y".
			if(!responseCode.equals("card.0000")){
				responseMsg = responseCode+" \n "+responseMsg;
				mListener.onError(2002);
			}else {
				JSONArray array;
				try {
					array = json.getJSONArray("custCardList");
					Log.e(TAG, TAG + " -handle_get_bind_cards_msg -custCardList.length-- "+array.length());
				} catch (JSONException e) {
					e.printStackTrace();
					// A success code without a custCardList array is reported as 2030, separate
					// from the 2002 used for the other failures.
					mListener.onError(2030);
					return;
				}
				// parse errors inside the list fall through to the outer handler
				for (int i = 0; i < array.length(); i++) {
					CustCardBean bean = new CustCardBean();
					JSONObject object = array.getJSONObject(i);
					String screenCardNo = object.getString("screenCardNo");
					String cardNo = object.getString("cardNo");
					String cardSeq = object.getString("cardSeq");
					String bindType = object.getString("bindType");
					bean.setScreenCardNo(screenCardNo);
					bean.setCardNo(cardNo);
					bean.setCardSeq(cardSeq);
					bean.setBindType(bindType);
					
					mList.add(bean);
				}
				mListener.onSuccess();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Reached when serviceResponse, its fields or a card entry can't be read. The
			// top-level rtnmsg and msgcde pair is tried as a second error format, and msgCode is
			// set only on this path.
			if (mListener != null) {
				try {
					String rtnmsg = json.getString("rtnmsg");
					String msgcde = json.getString("msgcde");
					responseMsg = msgcde + " \n  " + rtnmsg;
					msgCode = msgcde;
					mListener.onError(2002);
				} catch (JSONException e1) {
					e1.printStackTrace();
					// Neither format matched, so a fixed message is used and msgCode keeps
					// whatever value it already had.
					responseMsg = "数据错误";
					mListener.onError(2002);
				}
			}
		}
	}
	public String getResponseMsg(){
		return responseMsg;
	}
	public String getMsgCode(){
		return msgCode;
	}
	
	
	
	
	
}
