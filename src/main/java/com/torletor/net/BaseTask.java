/*
 * Common base for the network tasks, each a Callable that builds a MyJsonRequest from the stored
 * method, URL and parameters. When called, it adds the request to the application's shared Volley
 * request queue, with the task itself registered as both success and error listener. Subclasses
 * supply onResponse and onErrorResponse to turn the outcome into a result.
 */
package com.torletor.net;

import com.android.volley.Response;
import com.elvadex.TwistApplication;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class BaseTask implements Callable<Void>, Response.Listener<JSONObject>, Response.ErrorListener {
    protected int method;
    protected String url;
    protected boolean payLoad;
    protected Response.Listener<JSONObject> responseListener;
    protected Response.ErrorListener responseErrorListener;
    protected HashMap<String, String> params;

    public BaseTask(int method, String url, boolean payLoad, HashMap<String, String> params) {
        this.method = method;
        this.url = url;
        this.payLoad = payLoad;
        responseListener = this;
        responseErrorListener = this;
        this.params = params;
    }

    @Override
    public Void call() throws Exception {
        MyJsonRequest jsonRequest = new MyJsonRequest(method, url, this, this, params);
        TwistApplication.getInstance().getRequestQueue().add(jsonRequest);
        return null;
    }
}
