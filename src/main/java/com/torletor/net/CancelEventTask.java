/*
 * Posts the cancel parameters through BaseTask and publishes a CancelEventResponse on the shared
 * bus for both outcomes. On success the response carries the Event this task was built with.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.entity.Event;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class CancelEventTask extends BaseTask {
    private static final String TAG = "CancelEventTask";
    private CancelEventResponse cancelEventResponse;
    /**
     * Kept so the success response can name the event; the error path does not attach it.
     */
    private Event event;

    public CancelEventTask(HashMap<String, String> params, Event event) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=12", true, params);
        this.event = event;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 for an error without an HTTP response; otherwise it takes the status code, e.g.
        // 404.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        Log.d(TAG, "error = " + error.getMessage());
        cancelEventResponse = new CancelEventResponse(errorCodeInt);
        Log.d(TAG, "response eror code " + errorCodeInt);
        BusProvider.getInstance().post(cancelEventResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        // Passing the stored event lets subscribers match the reply to the event they asked to
        // cancel.
        cancelEventResponse = new CancelEventResponse(response, event);
        BusProvider.getInstance().post(cancelEventResponse);
    }
}
