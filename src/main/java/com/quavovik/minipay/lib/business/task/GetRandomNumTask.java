/*
 * Requests a server random value. After init supplies the user id and token, start posts a single
 * AppName parameter under request code 1015. mHandler passes the reply to
 * handle_get_random_num_msg, which stores the serverRandom string and signals the listener.
 * getmServerRandom then returns that value, a String of the kind GetAccountMoneyTask.setServRandom
 * takes.
 */
package com.quavovik.minipay.lib.business.task;

import android.os.Handler;
import android.os.Message;

import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.business.utility.ParseUtils;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRandomNumTask extends BaseTask{
	private static final String TAG = "GetRandomNumTask";
	private String mAccessToken;
	private String mUserId;
	private String mServerRandom;//随机数
	private OnTaskListener mListener;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
	    	DebugUtils.output(mContext, DebugUtils.MODE_ALL, TAG, "handle message: " + msg.what);
	    	// Transport errors skip parsing and go straight to onError.
	    	int errCode = handleConnectionError(msg);
	    	if (errCode != 0) {
	    		if (mListener != null) {
	    			mListener.onError(errCode);
	    		}
	        } else {
	        	switch (msg.what) {
				case 1015:
					handle_get_random_num_msg(msg);
					break;
				default:
					break;
				}
	        }
	        super.handleMessage(msg);
	    }
	};
	/**
	 * No server error code is checked here, unlike GetAccountMoneyTask; only the presence of
	 * serverRandom decides the outcome. A reply without it is reported as 2002, and mServerRandom
	 * keeps its earlier value.
	 */
	private void handle_get_random_num_msg(Message msg){
		ConnectionManager.NetResponseBean netResponseBean = (ConnectionManager.NetResponseBean)msg.obj;
		JSONObject json = netResponseBean.response;
			try { 
				mServerRandom = json.getString("serverRandom");
				if (mListener != null) {
					mListener.onSuccess();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mListener != null) {
					mListener.onError(2002);
				}
			}
	}
	public GetRandomNumTask(ConnectionManager connectionManager) {
		super(connectionManager);
	}
	
	public void init(String userId, String accessToken) {
		this.mUserId = userId;
		this.mAccessToken = accessToken;
	}
	
	public void setOnListener(OnTaskListener listener) {
		this.mListener = listener;
	}
	
	public void start() {
		HashMap<String, Object> para = new HashMap<>();
		para.put("AppName", "测试app");

		ConnectionManager.NetRequestBean netRequestBean = new ConnectionManager.NetRequestBean(mHandler, 1015, ConnectionManager.TYPE_NET);
		netRequestBean.url = GlobalConfig.RANDOM_URL;
		netRequestBean.headerMap = ParseUtils.getHeaderMap(mUserId, mAccessToken);
		netRequestBean.paraMap = para;
		mConnectionManager.requestMessage(netRequestBean);
	}
	public String getmServerRandom(){
		return mServerRandom;
	}
	
	
}
