/*
 * Turns the server's reply to an add-user request into a result object holding the added user and
 * the group, read as an Event. A second constructor covers transport failures, where there is only
 * an error code.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.Event;
import com.torletor.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUserResponse extends BaseResponse {

    private static final String TAG = "AddUserResponse";
    private User user;
    private Event event;

    public AddUserResponse(JSONObject responseObject) {
        super(responseObject);
        try {
            // A missing status or message key throws and is only logged. In that case user and
            // event stay null.
            success = responseObject.getString("status").equals("OK");
            message = responseObject.getString("message");
            // The data object is read only for an OK status and must hold both a user and a group.
            // If either is absent, the exception leaves the later fields null.
            if (success) {
                JSONObject dataObject = responseObject.getJSONObject("data");
                user = new User(dataObject.getJSONObject("user"));
                event = new Event(dataObject.getJSONObject("group"));
                System.out.println("user " + user);
                System.out.println("event " + event);
            }
        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }
    }

    /**
     * Used when the request failed without a JSON body to parse.
     */
    public AddUserResponse(int errorCode) {
        super(errorCode);
    }

    public Event getEvent() {
        return event;
    }

    public User getUser() {
        return user;
    }
}
