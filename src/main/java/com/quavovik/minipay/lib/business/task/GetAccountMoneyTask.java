/*
 * Queries a card's balance and holder name from a server. Callers call init with the user id,
 * token and card number, pass a server random through setServRandom, register a listener, then
 * call start with two password strings. start posts a nested-map request tagged 1016 through the
 * shared ConnectionManager. The reply arrives on mHandler, which routes it to
 * handle_get_account_money_msg; that method fills the balance, name and card-number fields and
 * then signals the listener, after which the getters return the parsed values.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class GetAccountMoneyTask extends BaseTask{
	private static final String TAG = "GetAccountMoneyTask";
	private String mAccessToken;
	private String mUserId;
	private long mCdBal;//余额
	private String mUserName;//户名
	private String mCardNum;
	private OnTaskListener mListener;
	private String mCardNo;
	private String mServerRandom;
	/**
	 * Built without a Looper, so it binds to the Looper of the thread that constructs the task,
	 * and every listener call runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
	    	DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
	    	// A non-zero code from handleConnectionError means the transport step failed, so the
	    	// body is never parsed and only onError fires.
	    	int errCode = handleConnectionError(msg);
	    	if (errCode != 0) {
	    		if (mListener != null) {
	    			mListener.onError(errCode);
	    		}
	        } else {
	        	switch (msg.what) {
				case 1016:
					handle_get_account_money_msg(msg);
					break;
				default:
					break;
				}
	        }
	        super.handleMessage(msg);
	    }
	};
	private void handle_get_account_money_msg(Message msg){
		ConnectionManager.NetResponseBean netResponseBean = (ConnectionManager.NetResponseBean)msg.obj;
		JSONObject json = netResponseBean.response;
		// Server-level errors are checked before epurseDTO is read. A reply with no epurseDTO
		// leaves all fields unchanged yet still ends in onSuccess.
		int errCode = parseNetResponseErr(json);
		if (errCode != 0) {
    		if (mListener != null) {
    			mListener.onError(errCode);
    		}
        } else {
			try { 
				if (json.has("epurseDTO")) {
					JSONObject epurseDTO = json.getJSONObject("epurseDTO");
					// cdBal arrives as a string, so "1250" becomes 1250. A non-numeric value
					// throws and is printed, and the fields after it in this block keep their
					// previous values.
					mCdBal = Long.parseLong(epurseDTO.getString("cdBal"));
					// For example, surName "Li" and name "Ming" give "LiMing", with no separator.
					mUserName = epurseDTO.getString("surName")+epurseDTO.getString("name");
					mCardNum =  epurseDTO.getString("cardNum");
                } 
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mListener != null) {
				mListener.onSuccess();
			}
        }
	}
	public GetAccountMoneyTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	public void init(String userId, String accessToken, String cardNo) {
		this.mUserId = userId;
		this.mAccessToken = accessToken;
		this.mCardNo = cardNo;
	}
	
	public void setServRandom(String serverRandom) {
		this.mServerRandom = serverRandom;
	}
	
	
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	/**
	 * mServerRandom and mCardNo are read here, so setServRandom and init must run first; otherwise
	 * RS and cardNum are put as null. The body nests cardNum beside passwordDTO, which holds data,
	 * which holds CardPwd, CardPwd_RC and RS.
	 */
	public void start(String cardpwd,String cardpwd_rc) {
		HashMap<String, Object> cardPassWord = new HashMap<>();
		cardPassWord.put("CardPwd", cardpwd);
		cardPassWord.put("CardPwd_RC", cardpwd_rc);
		cardPassWord.put("RS", mServerRandom);
		
		
		HashMap<String, Object> passwordDto = new HashMap<>();
		passwordDto.put("data", cardPassWord);
		HashMap<String, Object> para = new HashMap<>();
		para.put("cardNum", mCardNo);
		para.put("passwordDTO", passwordDto);

		ConnectionManager.NetRequestBean netRequestBean = new ConnectionManager.NetRequestBean(mHandler, 1016, ConnectionManager.TYPE_NET);
		netRequestBean.url = GlobalConfig.QUEUE_ONLINE_URL;
		netRequestBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
		netRequestBean.paraMap = para;
		mConnectionManager.requestMessage(netRequestBean);
	}
	public String getCardNum(){
		return mCardNum;
	}
	public long getCdBal(){
		return mCdBal;
	}
	public String getUserName(){
		return mUserName;
	}
	
	
	
}
