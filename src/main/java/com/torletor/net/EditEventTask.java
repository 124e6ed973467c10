/*
 * Sends the edit-event parameters as a POST and turns either outcome into an EditEventResponse
 * posted on the shared bus.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class EditEventTask extends BaseTask {

    private static final String TAG = "EditEventTask";
    private EditEventResponse editEventResponse;

    public EditEventTask(HashMap<String, String> params) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=4", true, params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 for a failure with no HTTP response, such as no connection; otherwise it holds
        // the HTTP status.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        editEventResponse = new EditEventResponse(errorCodeInt);
        Log.d(TAG, "response eror code " + errorCodeInt);
        BusProvider.getInstance().post(editEventResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        // A server reply with a non-OK status still comes through here, and the response object
        // decides success.
        editEventResponse = new EditEventResponse(response);
        BusProvider.getInstance().post(editEventResponse);
    }

}
