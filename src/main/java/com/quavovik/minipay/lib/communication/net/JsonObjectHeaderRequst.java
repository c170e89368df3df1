/*
 * Volley JSON request that sends exactly the headers in the map given to its constructor.
 */
package com.quavovik.minipay.lib.communication.net;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonObjectHeaderRequst extends JsonObjectRequest {

    private HashMap<String, String> headerMap;

    public JsonObjectHeaderRequst(HashMap<String, String> headerMap, int method, String url, String requestObject, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestObject, listener, errorListener);
        this.headerMap = headerMap;
    }

    /**
     * Returns the caller's own map, so later changes to it show up in the request. The superclass
     * headers are replaced, not merged.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headerMap;
    }
}
