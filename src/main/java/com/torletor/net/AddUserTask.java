/*
 * Sends the add-user parameters as a POST through BaseTask. Whatever comes back becomes an
 * AddUserResponse posted on the shared bus, so subscribers get one object type for both success
 * and failure.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class AddUserTask extends BaseTask {
    private static final String TAG = "AddUserTask";
    private AddUserResponse addUserResponse;

    public AddUserTask(HashMap<String, String> params) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=2", true, params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when Volley reports an error with no HTTP response, such as when no connection
        // could be made. Otherwise it holds the HTTP status, e.g. 500.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        addUserResponse = new AddUserResponse(errorCodeInt);
        Log.d(TAG, "response eror code " + errorCodeInt);
        BusProvider.getInstance().post(addUserResponse);
    }


    @Override
    public void onResponse(JSONObject response) {
        // A reply with a non-OK status also arrives here, and AddUserResponse decides success from
        // its status field.
        addUserResponse = new AddUserResponse(response);
        BusProvider.getInstance().post(addUserResponse);
    }
}
