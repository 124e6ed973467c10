/*
 * Retained fragment that turns notification bundles posted on the shared Otto bus into on-screen
 * reactions for the host activity. While resumed it is registered on the bus, so each posted
 * Bundle reaches handleNotifications. That method moves the work onto the main-thread Handler and
 * dispatches on the bundle's "TAG" string. The per-tag handlers load the group from TwistDb and
 * inspect the fragment in R.id.contentContainer. When that fragment shows the affected group, they
 * pop it and push a refreshed EventFragment or an EventList. Most paths end in showAlert, a
 * non-cancelable dialog that can offer to open the event through StartActivity.
 */
package com.torletor.utility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.squareup.otto.Subscribe;
import com.elvadex.EventFragment;
import com.elvadex.EventList;
import com.elvadex.R;
import com.elvadex.StartActivity;
import com.elvadex.TwistApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationManagement extends Fragment {

    public static final String TAG = NotificationManagement.class.getSimpleName();
    /**
     * Values of the bundle's "TAG" key. Only the six group tags have a case in
     * handleNotifications, so the location, chat and GROUP_WILL_START tags are ignored there.
     */
    public static final String USER_TRACK_LOCATION_REQUEST = "user_track_location_request";
    public static final String USER_TRACK_LOCATION_RESPONSE = "user_track_location_response";
    public static final String GROUP_START = "group_start";
    public static final String USER_JOINED_GROUP = "user_joined_group";
    public static final String USER_REMOVED_GROUP = "user_removed_group";
    public static final String GROUP_STOP = "group_stop";
    public static final String USER_EDITED_GROUP = "user_edited_group";
    public static final String USER_CANCELLED_GROUP = "user_cancelled_group";
    public static final String CHAT_RECEIVED = "chat_received";
    public static final String USER_BLOCKED_LOCATION = "user_blocked_location";
    public static final String GROUP_WILL_START = "group_will_start";
    /**
     * Set in onAttach and cleared in onDetach. Only userEditedGroup reads it; the other handlers
     * call getActivity().
     */
    private Activity mActivity;
    /**
     * Created in onCreate with no Looper argument, so it binds to the thread running onCreate, the
     * main thread, where views and fragment transactions may be touched.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        // Keeps this instance and its handler across configuration changes, while onAttach and
        // onDetach still swap mActivity for each new host.
        setRetainInstance(true);
    }

    /**
     * Otto may call this off the main thread, so the whole dispatch is posted to handler and every
     * handler below runs on the main thread.
     */
    @Subscribe
    public void handleNotifications(final Bundle bundle) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String tag = bundle.getString("TAG");

                // A tag with no case, such as CHAT_RECEIVED, falls through with no action and no
                // alert.
                switch(tag) {

                    case GROUP_START:
                        startGroup(bundle);
                        break;

                    case GROUP_STOP:
                        stopGroup(bundle);
                        break;

                    case USER_JOINED_GROUP:
                        userJoinedGroup(bundle);
                        break;

                    case USER_REMOVED_GROUP:
                        userRemovedGroup(bundle);
                        break;

                    case USER_EDITED_GROUP:
                        userEditedGroup(bundle);
                        break;

                    case USER_CANCELLED_GROUP:
                        userCancelledGroup(bundle);
                        break;
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while resumed, so bundles posted while this fragment is paused
        // are never seen by it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    public static NotificationManagement newInstance() {
        return new NotificationManagement();
    }

    private void startGroup(Bundle bundle) {

        // When getGroup finds nothing for "groupId" and returns null, the notification is dropped
        // without any alert.
        TwistDb twistDb = new TwistDb(getActivity());
        try {
            Event event = twistDb.getGroup(bundle.getString("groupId"));
            if (event != null) {

                // Tracks whether the started group is already on top. If it is, the screen is
                // refreshed and a plain alert is shown; otherwise the alert offers to open the
                // event.
                boolean currentTop = false;
                Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
                if (currentFragment instanceof EventFragment) {
                    Event currentTopEvent = ((EventFragment) currentFragment).event;
                    if (currentTopEvent.getGroupId().equals(event.getGroupId())) {
                        currentTop = true;
                        showAlert(bundle.getString("title"), bundle.getString("message"), false, null);

                        // Swaps the visible EventFragment for a new one whose event is set to
                        // GROUP_ACTIVE. commitAllowingStateLoss lets this run after the activity
                        // has saved its state, though the transaction may then be lost on restore.
                        getActivity().getSupportFragmentManager().popBackStack();
                        EventFragment newEventFragment = new EventFragment();
                        Log.d(TAG, "Event Status " + event.getStatus());
                        event.setStatus(Event.GROUP_ACTIVE);
                        newEventFragment.event = event;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, newEventFragment).addToBackStack(null).commitAllowingStateLoss();
                    }
                }

                if (!currentTop) {
                    showAlert(bundle.getString("title"), bundle.getString("message"), true, event);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void stopGroup(Bundle bundle) {
        String title = bundle.getString("title");
        if(bundle.getString("TAG").equals(USER_JOINED_GROUP) || bundle.getString("TAG").equals(USER_JOINED_GROUP)) {
            if (bundle.getString("userId").equals(TwistApplication.getInstance().getPrefManager().getUserId()))
                title = UiUtils.convertToMe(title);
        }
        // The title is used as both heading and message.
        showAlert(title, title, false, null);
        Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        if (currentFragment instanceof EventFragment) {
            Event currentTopEvent = ((EventFragment) currentFragment).event;
            if (currentTopEvent.getGroupId().equals(bundle.getString("groupId"))) {
                // Only when the stopped group is on top is it popped and
                // StartActivity.startMyEvents called. The cast requires the host to be a
                // StartActivity.
                getActivity().getSupportFragmentManager().popBackStack();

                ((StartActivity)getActivity()).startMyEvents();

            }
        }
    }

    public void userJoinedGroup(Bundle bundle) {
        Log.d(TAG, "bundle " + bundle.toString());
        String title = bundle.getString("title");

            try {
                // The "user" extra holds a JSON object. If parsing fails, the JSONException is
                // printed and no alert is shown.
                User user = new User(new JSONObject(bundle.getString("user")));

                // When the joined user's id equals the id stored by the preference manager, the
                // title is passed through UiUtils.convertToMe before display.
                if(bundle.getString("TAG").equals(USER_JOINED_GROUP)) {
                    if(user.getUserId().equals(TwistApplication.getInstance().getPrefManager().getUserId()))  {

                        title = UiUtils.convertToMe(title);
                    }
                }
                showAlert(title, title, false, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    public void userRemovedGroup(Bundle bundle) {
        String title = bundle.getString("title");
        // Reached with TAG USER_REMOVED_GROUP, so this check holds. Only the "userId" comparison
        // with the stored id decides whether convertToMe is applied.
        if(bundle.getString("TAG").equals(USER_JOINED_GROUP) || bundle.getString("TAG").equals(USER_REMOVED_GROUP)) {
            if (bundle.getString("userId").equals(TwistApplication.getInstance().getPrefManager().getUserId()))
                title = UiUtils.convertToMe(title);
        }
        showAlert(title, title, false, null);
    }

    private void userEditedGroup(Bundle bundle) {

        // Same refresh as startGroup but without changing the status. A visible EventFragment for
        // this group is replaced by one holding the freshly loaded event; any other screen gets an
        // alert offering to open it.
        TwistDb twistDb = new TwistDb(mActivity);
        Event event = null;
        try {
            event = twistDb.getGroup(bundle.getString("groupId"));
            if (event != null) {

                if (getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventFragment) {
                    EventFragment eventFragment = (EventFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
                    if (event.getGroupId().equals(eventFragment.event.getGroupId())) {

                        getActivity().getSupportFragmentManager().popBackStack();
                        EventFragment newEventFragment = new EventFragment();
                        newEventFragment.event = event;
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, newEventFragment).addToBackStack(null).commitAllowingStateLoss();
                        showAlert(bundle.getString("title"), bundle.getString("message"), false, null);
                    } else {
                        showAlert(bundle.getString("title"), bundle.getString("message"), true, event);
                    }

                } else {
                    showAlert(bundle.getString("title"), bundle.getString("message"), true, event);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void userCancelledGroup(Bundle bundle) {


        // Only an EventFragment for the cancelled group is popped and replaced by an EventList.
        // The alert below is shown in every case, even when the group is missing or loading fails.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventFragment) {
            TwistDb twistDb = new TwistDb(getActivity());
            EventFragment eventFragment = (EventFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
            try {
                Event event = twistDb.getGroup(bundle.getString("groupId"));
                if (event != null) {
                    if (event.getGroupId().equals(eventFragment.event.getGroupId())) {
                        getActivity().getSupportFragmentManager().popBackStack();
                        EventList eventList = new EventList();
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, eventList).addToBackStack(null).commitAllowingStateLoss();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        showAlert(bundle.getString("title"), bundle.getString("message"), false, null);
    }


    /**
     * showNo controls the No button. For example, showAlert("T", "M", true, e) shows heading "M",
     * the question below and both buttons, and Yes calls StartActivity.startGroup(e, false).
     */
    private void showAlert(String title, String description, boolean showNo, final Event event) {
        View alertView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null, false);
        final TextView heading = (TextView) alertView.findViewById(R.id.title);
        final TextView message = (TextView) alertView.findViewById(R.id.message);
        TextView yes = (TextView) alertView.findViewById(R.id.yes);
        TextView no = (TextView) alertView.findViewById(R.id.no);

        if(showNo)
            no.setVisibility(View.VISIBLE);
        else
            no.setVisibility(View.GONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(alertView);
        heading.setText(title);
        message.setText(description);
        final AlertDialog alertDialog = builder.create();
        // The description is copied into the heading by reading it back from message, which is why
        // both texts are set before this point.
        if (event != null) {
            heading.setText(message.getText());
            heading.setVisibility(View.VISIBLE);
            message.setText("Do you want to check the event?");
        }

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
                if (event!=null) {
                    ((StartActivity) getActivity()).startGroup(event, false);
                }

            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Neither back nor outside taps close the dialog, so only Yes or No dismisses it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

}
