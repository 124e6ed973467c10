/*
 * Requests a group's details with the given parameters and posts an EventDetailResponse on the
 * shared bus. In both the success and error paths, the response is stamped with the GROUP_ID from
 * the request parameters.
 */
package com.torletor.net;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.entity.Tags;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class EventDetailTask extends BaseTask {
    public static final String TAG = "EventDetailTask";

    private EventDetailResponse eventDetailResponse;

    public EventDetailTask(HashMap<String, String> params) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=7", true, params);
        // Logs at construction, not when the request is sent; call() may run later.
        Log.d(TAG, "event detail Task Starts ");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        eventDetailResponse = new EventDetailResponse(errorCodeInt);
        // Copying the group id on failure lets subscribers tell which group's request failed. It
        // is null if no GROUP_ID entry was supplied.
        eventDetailResponse.setGroupId(params.get(Tags.GROUP_ID));
        Log.d(TAG, "response eror code " + errorCodeInt);
        BusProvider.getInstance().post(eventDetailResponse);
    }


    @Override
    public void onResponse(JSONObject response) {
        eventDetailResponse = new EventDetailResponse(response);
        // The group id is set on the parsed object before it is posted, so subscribers never see
        // it without one.
        eventDetailResponse.setGroupId(params.get(Tags.GROUP_ID));
        BusProvider.getInstance().post(eventDetailResponse);
    }
}
