/*
 * Requests a group's details and posts a GroupDetailResponse on the shared bus. On success the
 * parsed response is tagged with the isInstaller flag the caller supplied at construction.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class GroupDetailTask extends BaseTask {
    private static final String TAG = "GroupDetailTask";
    /**
     * Kept on the task and copied into the response; it is not sent with the request unless the
     * caller also placed it in params.
     */
    private boolean isInstaller;
    private GroupDetailResponse groupDetailResponse;

    public GroupDetailTask(HashMap<String, String> params, boolean isInstaller) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=10", true, params);
        this.isInstaller = isInstaller;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when Volley has no network response; otherwise it takes the HTTP status.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        groupDetailResponse = new GroupDetailResponse(errorCodeInt);
        Log.d(TAG, "response eror code " + error.getMessage());
        BusProvider.getInstance().post(groupDetailResponse);
    }

    @Override
    public void onResponse(JSONObject response) {
        groupDetailResponse = new GroupDetailResponse(response);
        // The flag is attached only here, so a failed request's response keeps the default false.
        groupDetailResponse.setIsInstaller(isInstaller);
        BusProvider.getInstance().post(groupDetailResponse);
    }
}
