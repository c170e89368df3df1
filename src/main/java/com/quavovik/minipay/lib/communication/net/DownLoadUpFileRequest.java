/*
 * Runs HttpHelper.downUpdateFile on a background thread and reports the outcome to
 * ReceiveDataListener on the UI thread.
 */
package com.quavovik.minipay.lib.communication.net;

import android.os.AsyncTask;

public class DownLoadUpFileRequest extends AsyncTask<Object, Integer, Object> {
	private String url;
	private String fileName;
	ReceiveDataListener receiveDataListener;

	/**
	 * 回调方法
	 */
	public DownLoadUpFileRequest(ReceiveDataListener receiveDataListener) {
		this.receiveDataListener = receiveDataListener;
	}

	/**
	 * 接口，用于将数据返回给M层
	 */
	public interface ReceiveDataListener {
		void receiveDataListener(int backCode, int resultCode,Object result);
	};

	@Override
	protected Object doInBackground(Object... params) {
		// Expects the URL in params[0] and the file name in params[1], converted with toString;
		// with fewer than two params this throws.
		url = params[0].toString();
		fileName = params[1].toString();
		
		return HttpHelper.downUpdateFile(url, fileName);
	}




	@Override
	protected void onPostExecute(Object result) {

		// backCode is RESPONSE_OK in every branch. resultCode 0 with a null result means "OK"; 2
		// carries the exception-named string; 1 carries HTTP_RESPONSE_ERROR for a non-200 status
		// or a null result.
		if (result != null && !result.equals(HttpHelper.HTTP_RESPONSE_ERROR)){
			if("OK".equals(result.toString()))
				receiveDataListener.receiveDataListener(HttpHelper.RESPONSE_OK, 0, null);
			else
				receiveDataListener.receiveDataListener(HttpHelper.RESPONSE_OK, 2, result);	
	
		}else{
			receiveDataListener.receiveDataListener(HttpHelper.RESPONSE_OK, 1, HttpHelper.HTTP_RESPONSE_ERROR);
		}
		
		super.onPostExecute(result);
	}
}
