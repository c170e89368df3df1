/*
 * Sends an HTTP GET through the Volley request queue held in PARAM and reports the outcome to a
 * VolleyCallBack, tagged with the caller's request number. The call returns at once. onComplete
 * runs later from Volley's listeners: result 0 with the body string, 2 when the body is null, or 1
 * with the VolleyError.
 */
package com.draneza.Zyecb.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draneza.Zyecb.util.PARAM;

public class VolleyNetForData {

	
	static private String TAG = "VolleyNetForData";
	
	/**
	 * The request goes out only through PARAM.requestQueue, which must be set up before this is
	 * called. nReq is passed back unchanged so one callback can tell its requests apart.
	 */
	public static void getJsonFromNetGet(final int nReq,String url,final Context c, final VolleyCallBack callBack){
		PARAM.LOG_E("---------volleyNetGet---url===---" + url);
		StringRequest stringRequest = new StringRequest(Request.Method.GET,url, new Response.Listener<String>(){
			  
			  @Override
              public void onResponse(String response) {
				  PARAM.LOG_E("---------volleyNetGet---onRespone---" + response);
				  if(response!=null){
					  callBack.onComplete(nReq, 0, response);
				  }else{
					  callBack.onComplete(nReq, 2, null);
				  }
					  
                  
              }
            },new Response.ErrorListener(){
          	  
          	  @Override
                public void onErrorResponse(VolleyError error) {
          		PARAM.LOG_E("---------onErrorResponse---error---" + error);
          		  // The VolleyError itself is passed as data, so timeouts, no-connection failures
          		  // and HTTP error statuses all arrive under result 1.
          		  callBack.onComplete(nReq, 1, error);
                
            }

          });  
		  
		 try {
			// getHeaders can throw AuthFailureError. Here that is only printed, and the request is
			// still queued on the next line.
			PARAM.LOG_E("=================="+stringRequest.getHeaders());
		} catch (AuthFailureError e) {
			e.printStackTrace();
		}
		  
		 PARAM.requestQueue.add(stringRequest);  	
	}

	
	  
}
