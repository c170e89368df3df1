/*
 * Sends one JSON POST through the shared Volley queue kept in PARAM and creates that queue on
 * first use. It reports back through VolleyCallBack.onComplete with the caller's request code, so
 * one listener can tell several requests apart.
 */
package com.draneza.Zyecb.net;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.draneza.Zyecb.util.PARAM;
import com.draneza.Zyecb.volley.VolleyCallBack;
import com.quavovik.minipay.lib.communication.net.JsonObjectHeaderRequst;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * POSTs the parameters as JSON with the given headers and answers the callback with
 * 0 and the server random, 1 and the Volley error, or 2 and the answer when it carries none.
 */
public class HttpRequester {

    public static void request(Context context, final int requestCode, String url, final VolleyCallBack listener,
                               HashMap<String, String> headers, HashMap params) {
        // The queue is built on the application context, so it does not hold on to the calling
        // activity.
        if (PARAM.requestQueue == null) {
            PARAM.requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        PARAM.requestQueue.add(new JsonObjectHeaderRequst(headers, Request.Method.POST, url,
                new JSONObject(params).toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // When present, only the serverRandom field is passed on, as a string. Any other
                // answer goes back whole as the JSONObject.
                if (response.has("serverRandom")) {
                    listener.onComplete(requestCode, 0, response.optString("serverRandom"));
                } else {
                    listener.onComplete(requestCode, 2, response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The Volley error itself is passed on, so the listener can look at its cause or
                // network response.
                listener.onComplete(requestCode, 1, error);
            }
        }));
    }
}
