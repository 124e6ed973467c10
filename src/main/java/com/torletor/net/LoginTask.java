/*
 * Sends the login POST with the given parameters and turns either outcome into a LoginResponse
 * posted on the shared bus, so listeners receive one object type for success and failure alike.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginTask extends BaseTask{
    private static final String TAG = "LoginTask";
    private LoginResponse loginResponse;
    public LoginTask(HashMap<String,String> params) {
        super(Request.Method.POST, "https://backend.example/elvadex.php?tag=16",true,params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // -1 marks a failure with no HTTP reply, where Volley leaves networkResponse null;
        // otherwise the server status, e.g. 401, is passed on.
        int errorCode = -1;
        if (error.networkResponse!=null) {
            errorCode = error.networkResponse.statusCode;
        }
        loginResponse = new LoginResponse(errorCode);
        Log.d(TAG,"response eror code "+errorCode);
        BusProvider.getInstance().post(loginResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        loginResponse = new LoginResponse(response);
        BusProvider.getInstance().post(loginResponse);
    }
}
