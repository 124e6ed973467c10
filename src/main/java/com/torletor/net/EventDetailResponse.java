/*
 * Parses a group's detail reply, a data array of member entries, into EventFragment.UserItem
 * objects, each handed its raw JSON object. The group id is not read from the reply. The task sets
 * it afterward, so subscribers can tell which group the list belongs to.
 */
package com.torletor.net;

import android.util.Log;

import com.elvadex.EventFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailResponse extends BaseResponse {

    public static final String TAG = "EventDetailResponse";
    private ArrayList<EventFragment.UserItem> userItems;
    private String groupId;

    public EventDetailResponse(JSONObject responseObject) {
        super(responseObject);
        try {
            success = responseObject.getString("status").equals("OK");
            message = responseObject.getString("message");
            if (success) {
                // The list is created only on success. It is null for error responses and non-OK
                // status, and empty when data is an empty array.
                userItems = new ArrayList<>();
                JSONArray dataArray = responseObject.getJSONArray("data");
                // A non-object element throws and stops the loop. Items already added stay in the
                // list, but success turns false.
                for (int i = 0; i < dataArray.length(); i++) {
                    EventFragment.UserItem userItem = new EventFragment.UserItem();
                    userItem.setJsonObject(dataArray.getJSONObject(i));
                    userItems.add(userItem);
                }
            }
        } catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
            success = false;
        }
    }

    public EventDetailResponse(int errorCode) {
        super(errorCode);
    }


    public ArrayList<EventFragment.UserItem> getUserItems() {
        return userItems;
    }

    /** The group that the task asked about. */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
