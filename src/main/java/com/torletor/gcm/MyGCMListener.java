/*
 * Receives GCM push messages and applies them in two stages. First, handleNotifications dispatches
 * on the TAG value to update the local TwistDb copy of groups, users and chats; then
 * onMessageReceived decides how to surface the message. In the foreground it posts a copy of the
 * data on the event bus, plays a sound and, for chat messages, shows a tray notification unless
 * the visible fragment already shows that group. In the background it always shows a tray
 * notification, with an image when one is supplied, and each notification opens StartActivity with
 * the push data as extras.
 */
package com.torletor.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.torletor.entity.ChatMessage;
import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.torletor.utility.BusProvider;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.elvadex.ChatFragment;
import com.elvadex.EventFragment;
import com.elvadex.R;
import com.elvadex.StartActivity;
import com.elvadex.TwistApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGCMListener extends GcmListenerService {

    private static final String TAG = MyGCMListener.class.getSimpleName();
    private NotificationUtils notificationUtils;
    private Event event;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        Log.d(TAG, "Notification received " + data.toString());

        String tag = data.getString("TAG");
        String title = data.getString("title");
        String message = data.getString("message");
        String groupId = data.getString("groupId");
        String sendingUserId = data.getString("userId");
        String imageUrl = data.getString("image");
        // The timestamp is the time of receipt on this device, not when the message was sent.
        String timestamp = "" + System.currentTimeMillis();
        // Database handling runs synchronously first, so the local "notifications" broadcast below
        // is sent only after it returns.
        handleNotifications(getApplicationContext(), data);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("notifications"));


        // Display notification/handle push notification as needed
         Intent resultIntent = new Intent(getApplicationContext(), StartActivity.class);
         // The whole push payload travels to StartActivity as intent extras.
         resultIntent.putExtras(data);
        resultIntent.setAction("com.twist.elvadex.notification");

        // In the foreground path, StartActivity.mThis must refer to the running activity, since
        // the chat branch reads its fragment manager.
        if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
            Bundle dataBundle = new Bundle(data);
            // Bus subscribers receive a copy, separate from the Bundle attached to resultIntent.
            BusProvider.getInstance().post(dataBundle);
            if(data.getString("TAG").equals("chat_received")){
                // The fragment in contentContainer decides. Any fragment other than ChatFragment
                // or EventFragment always gets a notification; either of those suppresses it only
                // when its event has the same groupId. For example, an EventFragment showing group
                // g1 still notifies for a chat in g2.
                if(!(StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ChatFragment)
                        && !(StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventFragment)){
                    showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

                }
                else if((StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventFragment)){
                    EventFragment eventFragment = (EventFragment) StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
                    if(!eventFragment.event.getGroupId().equals(data.getString("groupId"))){
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

                    }
                }
                else if((StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ChatFragment)){
                    ChatFragment chatFragment = (ChatFragment) StartActivity.mThis.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
                    if(!chatFragment.event.getGroupId().equals(data.getString("groupId"))) {
                        showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

                    }
                }
            }
            NotificationUtils notificationUtils = new NotificationUtils();
            // A sound plays for every foreground message, whatever its TAG.
            notificationUtils.playNotificationSound();


        } else {

            // app is in background, show the notification in notification tray

            // check for image attachment
            if (TextUtils.isEmpty(imageUrl)) {
                // The title is rewritten only in this text-only background path; image
                // notifications and foreground messages keep the original title.
                if(data.getString("TAG").equals("user_joined_group")){
                    if(data.getString("userId").equals(TwistApplication.getInstance().getPrefManager().getUserId())){
                        title = UiUtils.convertToMe(title);
                    }
                }

                showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);

            } else {
                // image is present, show notification with image
                showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, resultIntent,
                        imageUrl);

            }
        }
    }

    /**
     * Showing notification with text only
     */
    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {
        notificationUtils = new NotificationUtils(context);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
        // such as this service. CLEAR_TASK makes StartActivity start in a fresh task, discarding
        // the existing one. The flags are set on the caller's intent object itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
        notificationUtils = new NotificationUtils(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Uses the same flags as the text-only variant and passes imageUrl on to
        // NotificationUtils.
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }

    private void handleNotifications(Context context, Bundle dataBundle) {


        // A message without a TAG makes the switch throw NullPointerException, as switching on a
        // null String does. An unknown tag matches no case and changes nothing.
        String tag = dataBundle.getString("TAG");

        switch (tag) {

            case "group_start": {
                startGroup(dataBundle.getString("groupId"));
                break;
            }
            case "group_stop": {
                stopGroup(dataBundle.getString("groupId"));

                break;
            }
            case "user_joined_group": {
                userJoinedGroup(dataBundle);
                break;
            }
            case "user_removed_group": {
                userRemovedGroup(dataBundle);
                break;
            }
            case "user_edited_group": {
                userEditedGroup(dataBundle);
                break;
            }
            case "user_cancelled_group": {
                userCancelledGroup(dataBundle);
                break;
            }case "chat_received": {
                chatReceived(dataBundle);
                break;
            }
            case "user_blocked_location": {
                blockedUser(dataBundle);
                break;
            }

            case "user_track_location_request": {
                trackLocationRequest(dataBundle);
                break;
            }case "user_track_location_response": {
                trackLocationResponse(dataBundle);
                break;
            }
        }


    }

    /**
     * Only a message whose blockedId equals this device's user id leads to a lookup of the group.
     */
    private void blockedUser(Bundle dataBundle) {
        String blockedId=dataBundle.getString("blockedId");
        String blockingId=dataBundle.getString("blockingId");
        String myId= TwistApplication.getInstance().getPrefManager().getUserId();
        if(myId.equals(blockedId)) {
            String groupId=dataBundle.getString("groupId");
            TwistDb twistDb = new TwistDb(getApplicationContext());
            try {
                Event event=twistDb.getGroup(groupId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void trackLocationRequest(Bundle dataBundle) {

    }
    private void trackLocationResponse(Bundle dataBundle) {

    }


    private void chatReceived(Bundle dataBundle) {

        // The message is built from the push fields, stored with addChat and then posted on the
        // bus; setLeft(true) is set on every message received here.
        ChatMessage chatMessage=new ChatMessage();
        chatMessage.setGroupId(dataBundle.getString("groupId"));
        chatMessage.setSenderName(dataBundle.getString("senderName"));
        chatMessage.setTitle(dataBundle.getString("title"));
        chatMessage.setUserId(dataBundle.getString("userId"));
        chatMessage.setMessage(dataBundle.getString("message"));
        chatMessage.setLeft(true);
        TwistDb twistDb=new TwistDb(getApplicationContext());

        twistDb.addChat(chatMessage);

        BusProvider.getInstance().post(chatMessage);
        NotificationUtils notificationUtils = new NotificationUtils();
        notificationUtils.playNotificationSound();
    }

    /**
     * Marks the stored group GROUP_ACTIVE, saves it, and lets checkIsAnyGroupRunning re-evaluate
     * before a current group is chosen. The started group becomes current only when none is
     * recorded, so an existing current group keeps that role. An unknown group id changes nothing.
     */
    private void startGroup(String groupId) {
        TwistDb database = new TwistDb(getApplicationContext());
        try {
            Event event =  database.getGroup(groupId);
            if (event != null) {
                event.setStatus(Event.GROUP_ACTIVE);
                database.updateGroup(event);
                database.checkIsAnyGroupRunning(getApplicationContext());
                if(TwistApplication.getInstance().getPrefManager().getCurrentGroup().isEmpty()) {
                    TwistApplication.getInstance().getPrefManager().setCurrentGroup(event.getGroupId());
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the group's row rather than changing its status, unlike userCancelledGroup, then
     * re-runs checkIsAnyGroupRunning.
     */
    private void stopGroup(String groupId) {
        TwistDb twistDb = new TwistDb(getApplicationContext());
        twistDb.deleteGroup(groupId);
        twistDb.checkIsAnyGroupRunning(getApplicationContext());
    }

    /**
     * number_of_member must be a decimal integer string: Integer.parseInt throws
     * NumberFormatException, which the JSONException catch below does not handle. The member count
     * comes from the message, not from the array length.
     */
    public void userJoinedGroup(Bundle dataBundle) {
        Log.d(TAG, "User joined data received data " + dataBundle.toString());
        String groupId = dataBundle.getString("groupId");
        int numberOfMember = Integer.parseInt(dataBundle.getString("number_of_member"));

        TwistDb twistDb = new TwistDb(getApplicationContext());

        try {
            Event event = twistDb.getGroup(groupId);
            if (event != null) {
                // The joining user is saved only when the group is already stored locally.
                User user = new User(new JSONObject(dataBundle.getString("user")));
                twistDb.addUser(user);

                event.setNoOfMembers(numberOfMember);
                // Appends to the stored JSON text and reparses it through setMembersString, so
                // listOfMembers follows. For example, ["a","b"] plus user c becomes ["a","b","c"].
                JSONArray jsonArray = new JSONArray(event.getMembersString());
                jsonArray.put(user.getUserId());
                event.setMembersString(jsonArray.toString());
                Log.d(TAG, "Event member String after Member Join " + event.getMembersString());

                twistDb.updateGroup(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * number_of_member must be an integer string here too, as in userJoinedGroup.
     */
    public void userRemovedGroup(Bundle dataBundle) {
        String groupId = dataBundle.getString("groupId");
        int numberOfMember = Integer.parseInt(dataBundle.getString("number_of_member"));

        TwistDb twistDb = new TwistDb(getApplicationContext());
        try {
            Event event = twistDb.getGroup(groupId);
            if (event != null) {
                event.setNoOfMembers(numberOfMember);
                JSONArray jsonArray = new JSONArray(event.getMembersString());
                JSONArray newJsonArray = new JSONArray();

                // Copies every member except the removed userId, so all its occurrences go:
                // ["a","b","c"] with userId b gives ["a","c"].
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (!jsonArray.get(i).equals(dataBundle.getString("userId"))) {
                        newJsonArray.put(jsonArray.get(i));
                    }
                }
                event.setMembersString(newJsonArray.toString());
                Log.d(TAG, "Event member String after Member Leave " + event.getMembersString());

                twistDb.updateGroup(event);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void userEditedGroup(Bundle dataBundle) {
        String groupId = dataBundle.getString("groupId");
        try {
            // The whole event is built from the group JSON and replaces the stored one, with its
            // allow list filtered against this device's user. Event's constructor catches its own
            // JSONExceptions, so this catch only sees a group string that is not a JSON object,
            // and a partly valid event is still saved.
            Event event = new Event(new JSONObject(dataBundle.getString("group")));

            TwistDb twistDb = new TwistDb(getApplicationContext());
            twistDb.updateGroup(event);

        } catch (JSONException e) {
            Log.d(TAG, "Exception " + e.getMessage());
        }

    }

    /**
     * Unlike stopGroup, the row is kept and only its status changes to GROUP_CANCELLED; an unknown
     * group id changes nothing.
     */
    private void userCancelledGroup(Bundle dataBundle) {
        String groupId = dataBundle.getString("groupId");
        TwistDb twistDb = new TwistDb(getApplicationContext());
        try {
            Event event = twistDb.getGroup(groupId);
            if (event != null) {
                event.setStatus(Event.GROUP_CANCELLED);
                twistDb.updateGroup(event);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void groupWillStart(Bundle dataBundle) {
    }
}
