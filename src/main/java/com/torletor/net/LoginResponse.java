/*
 * Parses the login reply into a User and a list of Event groups, and has side effects: it saves
 * the user's mobile number, id and name to preferences, stores each group through TwistDb, and
 * starts BackgroundLocationService when any group is active. The int constructor carries only an
 * HTTP error code. The JSON constructor reads status and message first, and reads data only when
 * status is OK. A JSONException stops parsing where it occurs, so fields filled before it keep
 * their values.
 */
package com.torletor.net;

import android.content.Intent;
import android.util.Log;

import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.torletor.utility.TwistDb;
import com.elvadex.BackgroundLocationService;
import com.elvadex.TwistApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends BaseResponse {
    private static final String TAG = "LoginResponse";
    private User user;
    private ArrayList<Event> events = new ArrayList<Event>();


    public LoginResponse(int responseCode) {
        super(responseCode);
    }

    public LoginResponse(JSONObject response) {
        super(response);

        try {
            // A missing status key throws here, which skips the message and all data handling.
            success = response.getString(Response.STATUS).equals(
                    Response.STATUS_OK);
            message = response.getString(Response.MESSAGE);
            if (success) {
                JSONObject data = response.getJSONObject("data");
                user = new User(data.getJSONObject("user"));
                // Preferences are written before groupsData is read, so a malformed group list
                // still leaves the user saved.
                TwistApplication.getInstance().getPrefManager().setMobileNo(user.getMobileNo());
                TwistApplication.getInstance().getPrefManager().setUserId(user.getUserId());
                TwistApplication.getInstance().getPrefManager().setUserName(user.getName());
                // groupsData must be present even when empty; an empty array gives no events, no
                // database writes and no service start.
                JSONArray groupsData_arr = data.getJSONArray("groupsData");
                for (int i = 0; i < groupsData_arr.length(); i++) {
                    Event event = new Event(groupsData_arr.getJSONObject(i));
                    if(event!=null){
                        events.add(event);
                    }
                }
                // Store every group and start location tracking if any group is active
                boolean startService = false;
                // One active group is enough; the service is started at most once per
                // reply.
                for (int i = 0; i < events.size(); i++) {
                    TwistDb twistDb = new TwistDb(TwistApplication.getInstance());
                    twistDb.addGroup(events.get(i));
                    if(events.get(i).getStatus()==Event.GROUP_ACTIVE){
                        startService = true;
                    }
                }
                if(startService) {
                    TwistApplication.getInstance().startService(new Intent(TwistApplication.getInstance(), BackgroundLocationService.class));
                }
                Log.d(TAG,"user = "+user.toString());
                Log.d(TAG,"groupsData = "+groupsData_arr.toString());
            }

        }catch (JSONException ex) {
            Log.d(TAG, "ex " + ex.getMessage());
        }
    }

    /**
     * Null unless the reply had status OK and a parsable user.
     */
    public User getUser() {
        return user;
    }

    /**
     * Never null; empty when login failed or had no groups.
     */
    public ArrayList<Event> getEvents() {
        return events;
    }
}
