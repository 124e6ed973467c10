/*
 * Parses the reply to an unlink request: success when status is OK, the message, and on success
 * the groupId from data. The Event is not parsed from JSON; UnlinkTask sets it after construction,
 * so listeners know which group the request concerned even when it failed.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.Event;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlinkResponse extends BaseResponse {

    private static final String TAG = "UnlinkResponse";

    private String groupId;
    private Event event;

    public UnlinkResponse(int responseCode) {
        super(responseCode);
    }

    public UnlinkResponse(JSONObject response) {

        super(response);

        try {

            success = response.getString(Response.STATUS).equals(
                    Response.STATUS_OK);
            message = response.getString(Response.MESSAGE);
            Log.d(TAG, "responseObject = " + response);
            if (success) {
                JSONObject data = response.getJSONObject("data");
                // A missing data object or groupId throws here, leaving groupId null while success
                // stays true.
                this.groupId = data.getString("groupId");
            }

        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }

    }

    public String getGroupId(){
        return groupId;
    }

    /**
     * Set only through setEvent; null until the task attaches it.
     */
    public Event getEvent() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
