/*
 * Parses the reply to an edit-event request into the updated group, read as an Event from
 * data.group. A second constructor holds only an error code.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class EditEventResponse extends BaseResponse {
    private Event event;
    public static final String TAG="EditEventResponse";
    public EditEventResponse(JSONObject responseObject) {
        super(responseObject);
        try {
            success = responseObject.getString("status").equals("OK");
            message = responseObject.getString("message");
            if (success) {
                JSONObject dataObject=responseObject.getJSONObject("data");
                event = new Event(dataObject.getJSONObject("group"));
            }
        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
            // A missing data or group key turns success false here, so a reported success comes
            // with a parsed event.
            success = false;
        }
    }

    public EditEventResponse(int errorCode) {
        super(errorCode);
    }


    public Event getEvent() {
        return event;
    }
}
