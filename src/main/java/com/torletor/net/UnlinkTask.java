/*
 * Sends the unlink POST for one Event and posts an UnlinkResponse on the shared bus, attaching
 * that Event on both the error and success paths before posting.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.entity.Event;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class UnlinkTask extends BaseTask {
    private static final String TAG = "UnlinkTask";
    /**
     * Kept from construction so the reply, which carries only a groupId, can be tied back to the
     * full Event.
     */
    private Event event;
    private UnlinkResponse unlinkResponse;
    public UnlinkTask(HashMap<String,String> params, Event event) {
        super(Request.Method.POST, "https://backend.example/elvadex.php?tag=3",true,params);
        this.event = event;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // -1 when Volley received no HTTP reply at all; otherwise the server's status code.
        int errorCode = -1;
        if (error.networkResponse!=null) {
            errorCode = error.networkResponse.statusCode;
        }
        unlinkResponse = new UnlinkResponse(errorCode);
        unlinkResponse.setEvent(event);
        BusProvider.getInstance().post(unlinkResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        unlinkResponse = new UnlinkResponse(response);
        Log.d(TAG,response.toString());
        // The event is attached before posting so listeners never see the response without it.
        unlinkResponse.setEvent(event);
        BusProvider.getInstance().post(unlinkResponse);
    }
}
