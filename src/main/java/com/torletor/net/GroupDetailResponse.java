/*
 * Parses a group-detail reply into the group, read as an Event, and the user sent with it. The
 * reply itself never sets the isInstaller flag; GroupDetailTask copies it in after parsing.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.Event;
import com.torletor.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailResponse extends BaseResponse {
    private static final String TAG = "GroupDetailResponse";
    private User user;
    private Event event;
    /**
     * Defaults to false. GroupDetailTask sets it only on its success path, so the error responses
     * it builds report false.
     */
    private boolean isInstaller;

    public GroupDetailResponse(JSONObject responseObject) {
        super(responseObject);
        try {
            success = responseObject.getString("status").equals("OK");
            message = responseObject.getString("message");
            // User and event are read only when status is OK; a missing key is logged and leaves
            // them null.
            if (success) {
                JSONObject dataObject = responseObject.getJSONObject("data");
                user = new User(dataObject.getJSONObject("user"));
                event = new Event(dataObject.getJSONObject("group"));
            }
        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }
    }

    public GroupDetailResponse(int errorCode) {
        super(errorCode);
    }

    public User getUser() {
        return user;
    }

    public Event getEvent() {
        return event;
    }

    public boolean isInstaller() {
        return isInstaller;
    }

    public void setIsInstaller(boolean isInstaller) {
        this.isInstaller = isInstaller;
    }
}
