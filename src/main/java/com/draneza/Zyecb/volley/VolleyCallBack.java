package com.draneza.Zyecb.volley;

/**
 * 封装的VolleyNet的回调方法，参数为服务器请求后返回的数据（json格式）。
 *
 * 0、访问服务器成功，并且返回指定数据。（成功获取到服务器数据） 
 * 1、其他返回值为失败（出现在客户端访问服务器异常）。
 * 2、后台服务出错情况下。（访问了服务器，没有获取到信息） 
 */
public interface VolleyCallBack {

	/**
	 * nResult 0 carries the response string, 1 carries the VolleyError, 2 carries null or, from
	 * HttpRequester, the answer that lacks the server random.
	 */
	void onComplete(int nReq, int nResult, Object data);

}
