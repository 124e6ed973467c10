/*
 * Creates an event by posting the given parameters through BaseTask. It then publishes an
 * EventResponse on the shared bus, holding either the created group and user or an error code.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class EventCreateTask extends BaseTask {
    private static final String TAG = "EventCreateTask";

    /**
     * Holds only the latest response; both callbacks set it right before posting.
     */
    private EventResponse eventResponse;

    public EventCreateTask(HashMap<String, String> params) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=1", true, params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when Volley gives no network response; otherwise it takes the HTTP status code.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        eventResponse = new EventResponse(errorCodeInt);
        Log.d(TAG, "response eror code " + errorCodeInt);
        BusProvider.getInstance().post(eventResponse);
    }


    @Override
    public void onResponse(JSONObject response) {
        eventResponse = new EventResponse(response);
        BusProvider.getInstance().post(eventResponse);
    }
}
