/*
 * Parses the reply to a cancel-event request, keeping the cancelled group's id from the data
 * object. The Event the caller passed in is stored alongside it, so subscribers can tell which
 * event the reply concerns.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelEventResponse extends BaseResponse {

    private static final String TAG = "CancelEventResponse";
    private String groupId;
    private Event event;

    public CancelEventResponse(JSONObject responseObject, Event event) {
        super(responseObject);
        // Assigned before parsing, so the event is present even when the JSON is malformed.
        this.event =event;
        try {
            success = responseObject.getString("status").equals("OK");
            message = responseObject.getString("message");
            Log.d(TAG, "responseObject = " + responseObject);
            if (success) {
                JSONObject dataObject = responseObject.getJSONObject("data");
                // Read only for an OK status; otherwise groupId stays null.
                groupId = dataObject.getString("groupId");
            }
        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }
    }

    /**
     * The error constructor leaves event null unless setEvent is called afterward.
     */
    public CancelEventResponse(int errorCode) {
        super(errorCode);
    }

    public String getGroupId() {
        return groupId;
    }

    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
