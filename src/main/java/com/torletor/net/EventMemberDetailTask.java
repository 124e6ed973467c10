/*
 * Fetches the members of a group and posts an EventMemberDetailResponse on the shared bus. On both
 * outcomes it attaches the GROUP_ID from its request parameters, so subscribers can match the
 * reply to the group they asked about.
 */
package com.torletor.net;

import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.torletor.entity.Tags;
import com.torletor.utility.BusProvider;

import java.util.HashMap;

import org.json.JSONObject;

public class EventMemberDetailTask extends BaseTask {

    private static final String TAG = "EventMemberDetailTask";
    private EventMemberDetailResponse response;

    public EventMemberDetailTask(HashMap<String, String> params) {
        super(Request.Method.POST, "https://tracking-api.example/elvadex.php?tag=17", true, params);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Stays -1 when no HTTP response exists; otherwise it takes the HTTP status code.
        int errorCodeInt = -1;

        if (error.networkResponse != null) {
            errorCodeInt = error.networkResponse.statusCode;
        }
        response = new EventMemberDetailResponse(errorCodeInt);
        // Set even on failure, so the subscriber knows which group's member list could not be
        // loaded.
        response.setGroupId(params.get(Tags.GROUP_ID));
        BusProvider.getInstance().post(response);
    }

    @Override
    public void onResponse(JSONObject object) {
        // Logs whether this callback runs on the main thread, which matters because the parsing
        // below also writes each user to the database on this thread.
        Log.d(TAG, "IS Current Thread on Respoonse " + (Looper.myLooper() == Looper.getMainLooper()));
        response = new EventMemberDetailResponse(object);
        response.setGroupId(params.get(Tags.GROUP_ID));
        BusProvider.getInstance().post(response);
    }
}
