/*
 * Posts the SMS request with the given parameters and publishes an SMSResponse on the shared bus
 * for both outcomes, logging the full reply JSON on success.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class SMSTask extends BaseTask {
    private static final String TAG = "SMSTask";
    private SMSResponse smsResponse;
    public SMSTask(HashMap<String,String> params) {
        super(Request.Method.POST, "https://backend.example/SendSms.php",true,params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // -1 stands for a failure without any HTTP reply; otherwise the server's status code, e.g.
        // 500, goes into the response.
        int errorCode = -1;
        if (error.networkResponse!=null) {
            errorCode = error.networkResponse.statusCode;
        }
        smsResponse = new SMSResponse(errorCode);
        Log.d(TAG,"response eror code "+errorCode);
        BusProvider.getInstance().post(smsResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        smsResponse = new SMSResponse(response);
        Log.d(TAG,response.toString());
        BusProvider.getInstance().post(smsResponse);
    }
}
