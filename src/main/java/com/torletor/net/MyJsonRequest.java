/*
 * Volley request that posts the given params as form fields and expects a JSON object in reply.
 * Volley calls parseNetworkResponse on its worker thread to decode the body. A successful result
 * then goes to deliverResponse, which passes it to the listener. A body that is not JSON becomes a
 * ParseError for the error listener.
 */
package com.torletor.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the params as form fields and hands the parsed JSON reply to the listener.
 */
public class MyJsonRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;

    public MyJsonRequest(int method, String url, Response.Listener<JSONObject> listener,
                         Response.ErrorListener errorListener, Map<String, String> params) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the form body of POST and PUT requests.
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is always decoded as UTF-8, whatever charset the response headers name.
            String json = new String(response.data, StandardCharsets.UTF_8);
            // The cache entry is built from the response headers, so Volley's caching follows the
            // server's headers.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // An unparseable body goes to the error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this on the main thread, so the listener can update views directly.
        listener.onResponse(response);
    }
}
