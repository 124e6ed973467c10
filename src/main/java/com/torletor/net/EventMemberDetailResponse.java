/*
 * Parses a group's member list into User objects and stores each one through TwistDb, so parsing
 * this reply also writes to the local database. The group id is not in the reply; the task sets it
 * afterward.
 */
package com.torletor.net;

import android.util.Log;

import com.torletor.entity.User;
import com.torletor.utility.TwistDb;
import com.elvadex.TwistApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventMemberDetailResponse extends BaseResponse {
    private static final String TAG = "EventMemberResponse";
    private ArrayList<User> users;
    private String groupId;

    public EventMemberDetailResponse(JSONObject object) {
        super(object);
        try {
            success = object.getString("status").equals("OK");
            message = object.getString("message");
            Log.d(TAG, object.toString());
            if (success) {
                // Null for error responses and non-OK status.
                users = new ArrayList<User>();
                JSONArray userData = object.getJSONArray("data");
                // A new TwistDb is created for every parsed response, from the application
                // instance.
                TwistDb twistDb = new TwistDb(TwistApplication.getInstance());
                for (int i = 0; i < userData.length(); i++) {
                    users.add(new User(userData.getJSONObject(i)));
                    // Users are saved one by one as they are parsed. A malformed entry stops the
                    // loop with earlier users already stored and success set to false.
                    twistDb.addUser(users.get(i));
                }


            }
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            success = false;
        }
    }

    public EventMemberDetailResponse(int errorCode) {
        super(errorCode);
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    /** The group that the task asked about. */
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
