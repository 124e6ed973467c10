/*
 * Shows one event's screen: a map with markers for the user, other members and the destination, a
 * route with distance and ETA, a countdown, and a pop-out menu of actions (edit, participants,
 * chat, unlink, invite, navigate). The event field must be set before onCreateView runs, or
 * restored from saved state in onCreate. Server requests are submitted to a shared executor, and
 * their replies arrive through the Otto bus in the @Subscribe methods, which post UI work to a
 * main-thread handler. The local TwistDb copy of the event is reloaded on resume and on
 * notifications, and the map zoom is written back to it on pause. onCreate registers with the bus
 * and onDestroy unregisters; onActivityCreated builds the map fragment that onResume later asks
 * for the map.
 */
package com.elvadex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torletor.entity.ChatMessage;
import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.entity.User;
import com.torletor.net.EditEventResponse;
import com.torletor.net.EventDetailResponse;
import com.torletor.net.EventDetailTask;
import com.torletor.net.EventMemberDetailResponse;
import com.torletor.net.EventMemberDetailTask;
import com.torletor.net.ThreadUtils;
import com.torletor.net.UnlinkResponse;
import com.torletor.net.UnlinkTask;
import com.torletor.utility.AnimUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DateUtils;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.torletor.utility.UtillFragment;
import com.torletor.utility.ZoomLevel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands itself to ShareDialog as its callback (see createShareDialog), so the dialog can reach
 * back into this fragment, for example to start the contacts-permission flow.
 */
public class EventFragment extends UtillFragment implements ShareDialog.Callback {
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the
     * READ_CONTACTS request made in checkContactPermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 101;
    public static final String TAG = EventFragment.class.getSimpleName();
    /**
     * Last route fetched successfully by showPath. It stays null until the first success, and
     * while it is null the destination title reads "Destination" and the info window shows the
     * placeholder ETA.
     */
    DistancePathETA distancePathETA;
    /**
     * Almost every method dereferences this without a check, so it must be non-null from
     * onCreateView on. setGroup, eventEdit and handleNotifications replace it with a fresh copy,
     * and setGroup sets it to null when the local database no longer has the group.
     */
    public Event event;
    /**
     * Progress dialog for the event-detail request; getEventDetail reuses it while it is showing,
     * so repeated requests do not stack dialogs.
     */
    public ProgressDialog eventProgressDialog;
    /**
     * Member positions from the last successful eventDetail reply; addMarkers draws one marker per
     * entry other than the current user.
     */
    private ArrayList<UserItem> userItems = new ArrayList<>();
    private TextView activeGroupCounter;
    /**
     * Holds the unread chat count as plain digits, because chatReceived parses its text as an int
     * and adds one; the chat button resets it to "0".
     */
    private TextView chatIndicator;
    private ImageView floatingActionButton;
    private TextView participants;
    private TextView timingString;
    /**
     * Posted on every timer tick so the TextView is only touched on the main thread, while the
     * TimerTask itself runs on the Timer's own thread.
     */
    private Runnable updateRemainingTimeRunnable = new Runnable() {
        @Override
        public void run() {

            updateTimeRemaining();

        }
    };

    /**
     * An active event counts down to the end time and one that has not started to the start time.
     * Any other status leaves the text as it is.
     */
    public void updateTimeRemaining() {
        // With no event loaded there is nothing to count down to, so the text is left alone.
        if (event != null) {


            if (event.getStatus() == Event.GROUP_ACTIVE) {
                timingString.setText("Event ends in: " + DateUtils.
                        getTimeDifference(DateUtils.getLocalDateString(event.getEndTime()), 2));
            } else if (event.getStatus() == Event.GROUP_WILL_START) {
                timingString.setText("Event starts in: " + DateUtils.
                        getTimeDifference(DateUtils.getLocalDateString(event.getStartTime()), 1));
            }
        }
    }

    /**
     * The first tick comes after 1000 ms and then one every 1000 ms. mHandler must exist before
     * the first tick, which is why onCreateView creates it before calling this. onDestroyView
     * cancels it.
     */
    private void startUpdateTimer() {
        // A fresh Timer each time the view is created, because a cancelled Timer cannot schedule
        // again and onDestroyView cancels it.
        tmr = new Timer();

        tmr.schedule(new TimerTask() {
            @Override
            public void run() {
                // mHandler was created on the main thread in onCreateView, so posting to it moves
                // the text update off the timer thread.
                mHandler.post(updateRemainingTimeRunnable);

            }
        }, 1000, 1000);
    }

    /**
     * Handler used only by the countdown timer; the bus replies use the separate handler created
     * in onCreate.
     */
    private Handler mHandler;
    private Timer tmr;

    /**
     * Null until onMapReady runs. addMarkers returns early while it is null, and onResume asks for
     * the map only while it is still null.
     */
    private GoogleMap googleMap;
    /**
     * Child map fragment built in onActivityCreated with the saved camera position; onResume asks
     * it for the map.
     */
    private SupportMapFragment mapFragment;
    /**
     * Created in onCreate on the main thread; every bus subscriber posts its UI work through it,
     * so that work runs on the main thread whichever thread posted the bus event.
     */
    private Handler handler;

    private ImageView menuButton, invite, navigate, editButton, participantsButton, chatButton, unlinkButton;
    private LinearLayout menuOpenButton;
    /**
     * Rebuilt on every menu click, because each direction needs its own start and end angles.
     */
    private RotateAnimation rotateAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_layout_fragment, container, false);
        invite = (ImageView) view.findViewById(R.id.invite);
        editButton = (ImageView) view.findViewById(R.id.editButton);
        participantsButton = (ImageView) view.findViewById(R.id.participantsButton);
        chatButton = (ImageView) view.findViewById(R.id.chatButton);
        unlinkButton = (ImageView) view.findViewById(R.id.unlinkButton);
        menuButton = (ImageView) view.findViewById(R.id.menuButton);
        menuOpenButton = (LinearLayout) view.findViewById(R.id.menuOpenButton);
        chatIndicator = (TextView) view.findViewById(R.id.chatIndicator);


        Log.d(TAG, " Event = " + event);

        // Compares the owner id with the signed-in user id from preferences: the owner keeps the
        // edit button and loses unlink, and everyone else keeps unlink and loses edit.
        if (event.getOwnerUserId().equals(TwistApplication.getInstance().getPrefManager().getUserId())) {

            unlinkButton.setVisibility(View.GONE);

        } else {
            editButton.setVisibility(View.GONE);
        }

        // The menu is closed when menuOpenButton is GONE. A click then turns the button from 0 to
        // -45 degrees and expands the menu; any other visibility turns it back from -45 to 0 and
        // collapses the menu.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuOpenButton.getVisibility() == View.GONE) {
                    // Only the opening branch swaps the drawable; closing changes the rotation
                    // alone.
                    menuButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_button_normal));
                    rotateAnimation = new RotateAnimation(0, -45,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    // setFillAfter keeps the button at its final angle after the 500 ms animation,
                    // so the next click starts from where this one ended.
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setFillAfter(true);
                    menuButton.startAnimation(rotateAnimation);
                    AnimUtils.expand(menuOpenButton);
                } else {

                    rotateAnimation = new RotateAnimation(-45, 0,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    rotateAnimation.setDuration(500);
                    rotateAnimation.setFillAfter(true);
                    menuButton.startAnimation(rotateAnimation);
                    AnimUtils.collapse(menuOpenButton);
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // only events that have not started yet can be edited
                if (event.getStatus() == Event.GROUP_WILL_START) {
                    // EditEvent gets the event itself plus two addresses built here from
                    // coordinates only.
                    EditEvent editEvent = new EditEvent();
                    editEvent.event = event;


                    // The current address comes from the location kept in preferences, not from a
                    // new location fix.
                    TwistAddress currentAddress = new TwistAddress();
                    currentAddress.setLatitude(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude());
                    currentAddress.setLongitude(TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());


                    TwistAddress destAddress = new TwistAddress();
                    destAddress.setLatitude(event.getDestLat());
                    destAddress.setLongitude(event.getDestlong());


                    editEvent.currentAddress = currentAddress;
                    editEvent.destAddress = destAddress;

                    // add instead of replace keeps this fragment underneath, and the back-stack
                    // entry lets Back return to it; commitAllowingStateLoss lets the transaction
                    // go through even after the activity has saved its state.
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, editEvent).addToBackStack(null).commitAllowingStateLoss();


                } else if (event.getStatus() == Event.GROUP_ACTIVE) {
                    // Statuses outside the four checked here make the click do nothing.
                    Toast.makeText(getActivity(), "Ongoing event can't be edited.", Toast.LENGTH_LONG).show();

                } else if (event.getStatus() == Event.GROUP_EXPIRED) {
                    Toast.makeText(getActivity(), "Event has expired.", Toast.LENGTH_LONG).show();

                } else if (event.getStatus() == Event.GROUP_CANCELLED) {
                    Toast.makeText(getActivity(), "Event has been already cancelled.", Toast.LENGTH_LONG).show();
                }
            }
        });

        participantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The child screen receives the event as a Serializable under the "EVENT" key, the
                // same key used for the chat, share and contacts screens.
                ParticipantFragment participantFragment = new ParticipantFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("EVENT", event);
                participantFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, participantFragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count resets before the chat opens; while ChatFragment sits on top of
                // contentContainer, chatReceived does not count new messages.
                chatIndicator.setVisibility(View.INVISIBLE);
                chatIndicator.setText("0");
                ChatFragment chatFragment = new ChatFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("EVENT", event);
                chatFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, chatFragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The owner never reaches this handler, since the unlink button is hidden for them
                // in onCreateView.
                unlinkUser(event);
            }
        });


        activeGroupCounter = (TextView) view.findViewById(R.id.activeGroupCounter);

        // The click handler casts the host activity to StartActivity, so this fragment has to be
        // hosted by that activity for the list button to work.
        floatingActionButton = (ImageView) view.findViewById(R.id.groupListButton);

        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((StartActivity) getActivity()).openEventList();
            }

        });


        navigate = (ImageView) view.findViewById(R.id.navigate);
        navigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Locale.ENGLISH keeps a decimal point in the coordinates whatever the device
                // locale, and %f prints six decimals; a destination of 12.5, 77.25 for the event
                // "Run" gives daddr=12.500000,77.250000 (Event Run).
                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", event.getDestLat(),
                        event.getDestlong(), "Event " + event.getGroupName());
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(uri));
                // Setting the class name aims the intent directly at the Google Maps app instead
                // of letting the system pick any handler for the URL.
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);
            }
        });
        participants = (TextView) view.findViewById(R.id.participants);

        timingString = (TextView) view.findViewById(R.id.timingString);

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createShareDialog();

            }
        });
        
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.mapTop);
        // In a RelativeLayout, later children draw on top, so moving the group info to the front
        // keeps it visible over the map.
        relativeLayout.bringChildToFront(view.findViewById(R.id.groupInfo));

        participants.setText("Participants: " + event.getNoOfMembers());

        // Sets the text right away; otherwise the screen would wait one second for the first timer
        // tick.
        updateTimeRemaining();

        // An ongoing event first fetches member positions, and eventDetail then draws markers and
        // the route. Every event gets its route from the user's location once the map is ready.
        if (event.getStatus() == Event.GROUP_ACTIVE) {
            getEventDetail();

        }
        mHandler = new Handler();
        startUpdateTimer();
        // Runs after the timer starts; it may open a blocking dialog and ask the server for member
        // data.
        checkEventMembersDetail();

        return view;
    }

    /**
     * Compares the members found locally with the event's member count and asks the server for
     * member details only when they differ; for example 4 members with 3 stored starts a fetch,
     * while 0 members skips the database lookup.
     */
    public void checkEventMembersDetail() {

        TwistDb twistDb = new TwistDb(getActivity());
        if (event.getNoOfMembers() > 0) {
            // getAllUser is passed the event's member list, so the size it returns counts only
            // this event's members.
            ArrayList<User> userArrayList = twistDb.getAllUser(event.getMembersArrayList());

            if (userArrayList.size() != event.getNoOfMembers()) {
                getEventMemberDetail();
            }
        }

    }

    /**
     * Counts a message only when chat is not the screen on top of contentContainer. The count
     * rises only for this event's group, but the notification sound plays for every message that
     * gets past the first check, whatever its group.
     */
    @Subscribe
    public void chatReceived(final ChatMessage chatMessage) {


        if (!(getActivity().getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ChatFragment)) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (chatMessage.getGroupId().equals(event.getGroupId())) {
                            chatIndicator.setVisibility(View.VISIBLE);
                            // The indicator text is parsed as an int, so "2" becomes 3; a
                            // non-numeric text would throw and be caught below.
                            int chatCount = Integer.parseInt(chatIndicator.getText().toString());
                            chatCount += 1;
                            chatIndicator.setText("" + chatCount);
                        }
                        // Each message gets its own player, which releases itself when playback
                        // ends so the players do not pile up.
                        MediaPlayer mediaPlayer = MediaPlayer.create(getContext(), R.raw.notification);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer player) {
                                player.release();
                            }
                        });
                        mediaPlayer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Blocking dialog shown while the unlink request runs; unlinkDone and onDestroy dismiss it.
     */
    private ProgressDialog unlinkDialog;

    /**
     * Shows a non-cancellable dialog and submits UnlinkTask with the group and user ids. The
     * result comes back on the bus as UnlinkResponse and is handled in unlinkDone; the parameter
     * hides the event field.
     */
    private void unlinkUser(Event event) {
        unlinkDialog = new ProgressDialog(getActivity());
        unlinkDialog.setMessage("Unlinking you from event....");
        unlinkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unlinkDialog.setCancelable(false);
        unlinkDialog.setCanceledOnTouchOutside(false);
        unlinkDialog.show();
        HashMap<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
        keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());

        Callable<Void> unlinkTask = new UnlinkTask(keyValuePairs, event);
        ThreadUtils.getDefaultExecutorService().submit(unlinkTask);

    }

    /**
     * On success the group is deleted locally and the running-group state is checked again. If it
     * was the current group, the current group is cleared and then set to any event that is still
     * running, and the screen is popped. On failure the server's message is shown as a toast.
     */
    @Subscribe
    public void unlinkDone(final UnlinkResponse unlinkResponse) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (unlinkDialog != null && unlinkDialog.isShowing()) {
                    unlinkDialog.dismiss();
                }
                if (unlinkResponse.isSuccess()) {

                    TwistDb twistDb = new TwistDb(getContext());
                    try {
                        // The group is looked up by the id in the response, not by this screen's
                        // event, and the response is not compared with this screen's group.
                        Event event = twistDb.getGroup(unlinkResponse.getGroupId());
                        if (event != null) {
                            twistDb.deleteGroup(event.getGroupId());
                            twistDb.checkIsAnyGroupRunning(getActivity());

                            // The empty string stands for no current group until getRunning finds
                            // another running event to take its place.
                            if (TwistApplication.getInstance().getPrefManager().getCurrentGroup().equals(event.getGroupId())) {
                                TwistApplication.getInstance().getPrefManager().setCurrentGroup("");

                                try {
                                    Event currentEvent = twistDb.getRunning(getActivity());
                                    if (currentEvent != null)
                                        TwistApplication.getInstance().getPrefManager().setCurrentGroup(currentEvent.getGroupId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }
                        }
                        // The back stack is popped on any success, even when the group was no
                        // longer stored locally.
                        getActivity().getSupportFragmentManager().popBackStack();
                    } catch (JSONException e) {
                        Log.d(TAG, "Exception " + e.getMessage());
                    }
                } else {

                    Toast.makeText(getActivity(), unlinkResponse.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Replaces the event with the edited copy from the server, saves it locally and redraws the
     * markers. addMarkers clears the map, and no new route is requested here.
     */
    @Subscribe
    public void eventEdit(final EditEventResponse response) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (response.isSuccess()) {
                    event = response.getEvent();
                    TwistDb twistDb = new TwistDb(getActivity());
                    twistDb.updateGroup(event);
                    getView().invalidate();
                    addMarkers();
                } else {

                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();

                }
            }
        });

    }


    /**
     * Passes the event under "EVENT" and sets this fragment as the callback, so the dialog can
     * start the contacts flow through checkContactPermission.
     */
    private void createShareDialog() {
        ShareDialog shareDialog = new ShareDialog();
        shareDialog.callback = this;
        Bundle bundle = new Bundle();
        bundle.putSerializable("EVENT", event);

        shareDialog.setArguments(bundle);
        shareDialog.show(getActivity().getSupportFragmentManager(), "ShareDialog");
    }


    /**
     * Without READ_CONTACTS the permission is requested and the flow continues in
     * onRequestPermissionsResult; with it, the contacts screen opens at once.
     */
    @Override
    public void checkContactPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions is used, so the answer is delivered to this
            // fragment's onRequestPermissionsResult and not only to the activity.
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            readContacts();
        }
    }

    @Override

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:

                // An empty result array counts as a denial, the same as an explicit refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    readContacts();

                } else {

                    Toast.makeText(getActivity(), "You require contact permision to invite friends.", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * Opens the contact picker on top of this screen with the event under "EVENT".
     */
    private void readContacts() {
        ContactFragmnet contactFragmnet = new ContactFragmnet();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EVENT", event);
        contactFragmnet.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, contactFragmnet).addToBackStack(null).commitAllowingStateLoss();

    }

    /**
     * A zoom level of 0 means none has been stored yet, so one is computed from the distance
     * between the stored location and the event position. A stored zoom (saved in onPause) is used
     * as it is. The map fragment is built with that camera and placed in mapContainer.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();

        if (event.getZoomLevel() == 0) {


            LatLng source = new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());


            LatLng latLng = event.getLatLng();
            float dist = MapUtils.calculateDistance(source, latLng);
            float zoom = ZoomLevel.getZoomLevel(dist);
            // Stored on the event so the next creation skips this computation; onPause writes it
            // to the database.
            event.setZoomLevel(zoom);
        }

        mapOptions.camera(CameraPosition.fromLatLngZoom(event.getLatLng(), (float) event.getZoomLevel()));
        mapOptions.mapToolbarEnabled(true);


        mapFragment = SupportMapFragment.newInstance(mapOptions);


        // Placed with the child fragment manager, so the map's lifecycle follows this fragment's
        // lifecycle.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mapContainer, mapFragment)
                .commit();
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();
        // setGroup reloads the event from the database. If the group is gone it has already popped
        // the screen, so no title is set and no map is requested.
        if (setGroup()) {

            getActivity().setTitle(event.getGroupName());


            // The map is requested only once; on later resumes the existing markers and route stay
            // as they were.
            if (googleMap == null) {

                mapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;
                        // Zoom buttons are off; pinch zoom still moves the camera, and the camera
                        // listener below records the zoom.
                        googleMap.getUiSettings().setZoomControlsEnabled(false);

                        // A member marker, marked by the snippet "Other", gets a route from that
                        // member to the event. Any other marker, including "You" (no snippet) and
                        // the destination, gets a route from the user's stored location.
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {

                                if (marker.getSnippet() != null && marker.getSnippet().equals("Other")) {
                                    otherMarkerClicked = true;
                                    showPath(marker.getPosition(), event.getLatLng(), null);
                                } else {
                                    otherMarkerClicked = false;
                                    LatLng source = new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());

                                    showPath(source, event.getLatLng(), null);
                                }

                                // Returning false keeps the map's default click behaviour, which
                                // moves the camera to the marker and opens its info window.
                                return false;
                            }
                        });
                        // Only the destination marker, snippet "DEST", gets the custom window. For
                        // other markers both methods return null, so the map falls back to its
                        // default info window.
                        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                            @Override
                            public View getInfoWindow(Marker marker) {
                                View v = null;
                                if (marker.getSnippet() != null && marker.getSnippet().equals("DEST")) {
                                    v = getActivity().getLayoutInflater()
                                            .inflate(R.layout.dest_info_window, null, false);
                                    TextView distanceText = (TextView) v.findViewById(R.id.distanceText);
                                    TextView etaText = (TextView) v.findViewById(R.id.etaText);

                                    // Placeholder until a route has been fetched; a route already
                                    // in distancePathETA replaces it just below.
                                    UiUtils.applyText(etaText, "ETA", ":Calculating");

                                    if (distancePathETA != null) {
                                        distanceText.setText(distancePathETA.getDistance() + " away");

                                        etaText.setText("ETA:" + distancePathETA.getDuration());
                                        // applyText runs after setText, so its result is the ETA
                                        // text that is finally shown.
                                        UiUtils.applyText(etaText, "ETA", ": " + distancePathETA.getDuration());
                                    }
                                }
                                return v;
                            }


                            @Override
                            public View getInfoContents(Marker marker) {
                                return null;
                            }
                        });
                        // Every camera move stores the zoom on the event; onPause saves it and the
                        // notification handlers carry it over when they reload the event.
                        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {
                                event.setZoomLevel(cameraPosition.zoom);
                            }
                        });

                        addMarkers();
                        // Asked for only now, because the route's result draws on the map.
                        showPath(new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager().getLocation().getLongitude()), event.getLatLng(), null);

                    }


                });


            }
        }

    }

    /**
     * Set by the marker click handler and eventDetail to record whether the last route started at
     * a member marker.
     */
    private boolean otherMarkerClicked;
    /**
     * Mirrors the markers on the map; it is emptied together with the map in addMarkers.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    /**
     * Rebuilds every marker from scratch. googleMap.clear() also removes any route polyline, so
     * callers must add the polyline after this. Before onMapReady there is no map and nothing is
     * drawn; onMapReady draws the markers then.
     */
    public void addMarkers() {
        if (googleMap == null) {
            return;
        }
        // clear removes markers and polylines alike, which is why the "You", member and
        // destination markers are all added again below.
        googleMap.clear();
        markers.clear();
        // The "You" marker uses the location kept in preferences, not a live position.
        LatLng source = new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(source);
        markerOptions.title("You");
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getCustomMarker(getContext(), "You")));
        markers.add(googleMap.addMarker(markerOptions));

        for (int i = 0; i < userItems.size(); i++) {


            // The current user's own entry is skipped because the "You" marker above already shows
            // them.
            if (!userItems.get(i).userId.equals(TwistApplication.getInstance().getPrefManager().getUserId())) {
                MarkerOptions options = new MarkerOptions();
                options.position(userItems.get(i).getLatLng());
                options.title(userItems.get(i).name);
                // The "Other" snippet is what the marker click handler checks to route from this
                // member.
                options.snippet("Other");
                options.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getCustomMarker(getContext(), userItems.get(i).name)));
                markers.add(googleMap.addMarker(options));

            }
        }
        // With a route, the title combines both values; if getDistance returned "3 km" and
        // getDuration "9 mins", the title would be "3 km ETA : 9 mins".
        String title = "Destination";

        if (distancePathETA != null) {
            title = distancePathETA.getDistance() + " ETA : " + distancePathETA.getDuration();
        }

        // The "DEST" snippet selects the custom info window in the adapter set in onResume.
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .snippet("DEST")
                .position(new LatLng(event.getDestLat(), event.getDestlong()))
                .title(title)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        // Opens the destination's info window right away, which makes the map call the adapter and
        // show the distance and ETA without a tap.
        marker.showInfoWindow();

        markers.add(marker);

        googleMap.getUiSettings().setMapToolbarEnabled(true);


    }

    /**
     * Refreshes the title and event data whenever the host reports this fragment as visible again.
     */
    @Override
    public void fragmentVisible() {
        if (event != null) {
            getActivity().setTitle(event.getGroupName());
            setGroup();
        }
    }

    /**
     * Reloads the event from the database and returns true when it still exists, after updating
     * the participant count and the group counter. A missing group shows "Event has ended.", pops
     * the screen and returns false, and a JSON error also returns false.
     */
    private boolean setGroup() {
        TwistDb twistDb = new TwistDb(getActivity());
        try {
            event = twistDb.getGroup(event.getGroupId());
            if (event != null) {
                participants.setText("Participants: " + event.getNoOfMembers());

                String activeGroupCount = "";

                try {
                    int count = twistDb.showAllGroups().size();
                    // The counter has room for one character's worth of number: 7 groups shows "7"
                    // and 12 shows "9+".
                    if (count > 9) {
                        activeGroupCount += "9+";
                    } else {
                        activeGroupCount += count;
                    }
                    activeGroupCounter.setText(activeGroupCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A cancelled event still returns true; the screen stays open and only a toast is
                // shown.
                if (event.getStatus() == Event.GROUP_CANCELLED) {
                    Toast.makeText(getActivity(), "Event has been cancelled", Toast.LENGTH_LONG).show();
                }
                return true;


            } else {
                Toast.makeText(getContext(), "Event has ended.", Toast.LENGTH_LONG).show();
                getActivity().getSupportFragmentManager().popBackStack();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void placeFound(Place place) {

    }

    /**
     * Writes the zoom level onto a freshly loaded stored copy, so other stored fields are not
     * overwritten by this screen's copy, and onActivityCreated can reuse the zoom later.
     */
    @Override
    public void onPause() {
        super.onPause();
        TwistDb twistDb = new TwistDb(getActivity());

        try {
            if (event != null) {
                Event storedEvent = twistDb.getGroup(event.getGroupId());
                if (storedEvent != null) {
                    storedEvent.setZoomLevel(event.getZoomLevel());
                    twistDb.updateGroup(storedEvent);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops future ticks; onCreateView makes a new Timer when the view is created again.
        tmr.cancel();
    }

    /**
     * Dismisses any dialog still showing so none stays attached to a finishing activity, and
     * unregisters from the bus to match the registration in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (eventMemberDialog != null && eventMemberDialog.isShowing()) {
            eventMemberDialog.dismiss();
        }
        if (eventProgressDialog != null && eventProgressDialog.isShowing()) {
            eventProgressDialog.dismiss();
        }
        if (unlinkDialog != null && unlinkDialog.isShowing()) {
            unlinkDialog.dismiss();
        }

        BusProvider.getInstance().unregister(this);
    }

    /**
     * Fetches the route on an AsyncTask background thread. onPostExecute runs on the main thread
     * and, on success, stores the route, redraws the markers and then adds the route polyline.
     */
    private void showPath(final LatLng source, final LatLng destination, final ArrayList<LatLng> waypoints) {

        AsyncTask<Void, Void, DistancePathETA> asyncTask = new AsyncTask<Void, Void, DistancePathETA>() {

            // A per-task counter, so every showPath call gets its own attempts.
            int count = 0;

            @Override
            protected DistancePathETA doInBackground(Void... voids) {
                // route starts null, so the loop runs at least once; count++ < 3 tests before
                // adding one, so counts 0, 1 and 2 pass and the fourth test stops the loop.
                DistancePathETA route = null;

                // up to three attempts to fetch the route
                while (route == null && count++ < 3) {

                    // A cancelled task stops retrying and returns null.
                    if (!isCancelled()) {
                        route = MapUtils.getMapPathDistanceEta(source, destination, null);

                    } else {
                        route = null;
                        break;
                    }
                }
                return route;
            }

            @Override
            protected void onPostExecute(DistancePathETA distancePathETA) {
                // A null activity means the fragment is no longer attached, so nothing is drawn
                // and no toast is shown.
                if (getActivity() != null) {
                    // A route without polyline options counts as a failure, the same as null.
                    if (distancePathETA != null && distancePathETA.getPolylineOptions() != null) {
                        googleMap.clear();
                        // Stored before addMarkers so the destination title and its info window
                        // already show the new distance and ETA.
                        EventFragment.this.distancePathETA = distancePathETA;

                        addMarkers();
                        // The polyline has to come after addMarkers, because addMarkers clears the
                        // map.
                        googleMap.addPolyline(distancePathETA.getPolylineOptions());


                    } else {

                        // Reached after all attempts returned nothing or the task was cancelled.
                        Toast.makeText(getActivity(), "Unable to fetch Path", Toast.LENGTH_LONG).show();
                    }
                }
                super.onPostExecute(distancePathETA);
            }
        };
        asyncTask.execute();


    }


    private ProgressDialog eventMemberDialog;

    /**
     * Shows a non-cancellable dialog and submits EventMemberDetailTask for this group. The reply
     * arrives in onEventMemberDetail, which dismisses the dialog and only reports failures.
     */
    private void getEventMemberDetail() {
        eventMemberDialog = new ProgressDialog(getActivity());
        eventMemberDialog.setMessage("Getting user info....");
        eventMemberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        eventMemberDialog.setCancelable(false);
        eventMemberDialog.setCanceledOnTouchOutside(false);
        eventMemberDialog.show();
        HashMap<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
        Callable<Void> eventMembers = new EventMemberDetailTask(keyValuePairs);
        ThreadUtils.getDefaultExecutorService().submit(eventMembers);

    }

    @Subscribe
    public void onEventMemberDetail(final EventMemberDetailResponse response) {
        // Replies for another event's screen are left to that screen.
        if (!response.getGroupId().equals(event.getGroupId())) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // On success nothing more happens here; a failure shows the server's message.
                eventMemberDialog.dismiss();
                if (!response.isSuccess()) {

                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * One member's position as sent by the server, read from the JSON keys "name", "lat", "long"
     * and "userId".
     */
    public static class UserItem {
        String name;
        double lat, lng;
        String userId;

        public void setJsonObject(JSONObject object) {

            // Parsing stops at the first missing or mistyped key. Fields read before it keep their
            // values and the rest keep their defaults; a missing "long" leaves lng at 0.0 and
            // userId null.
            try {
                name = object.getString("name");
                lat = object.getDouble("lat");
                lng = object.getDouble("long");
                userId = object.getString("userId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * A new LatLng on every call, built from the parsed fields.
         */
        public LatLng getLatLng() {
            return new LatLng(lat, lng);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "event" and read back in onCreate; this key is separate from the "EVENT" key
        // used for child screens.
        outState.putSerializable("event", event);
    }

    /**
     * Reuses a dialog that is already showing and sends the user id, the stored location as
     * strings and the group id. The reply is handled in eventDetail.
     */
    private void getEventDetail() {
        if (eventProgressDialog == null || !eventProgressDialog.isShowing()) {
            eventProgressDialog = new ProgressDialog(getActivity());
            eventProgressDialog.setMessage("Getting event info....");
            eventProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            eventProgressDialog.setCancelable(false);
            eventProgressDialog.setCanceledOnTouchOutside(false);
            eventProgressDialog.show();
        }
        HashMap<String, String> keyValuePairs = new HashMap<>();
        keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
        // Concatenating with "" turns the double into its default string form, so 12.5 is sent as
        // "12.5".
        keyValuePairs.put(Tags.LAT, TwistApplication.getInstance().getPrefManager().getLocation().getLatitude() + "");
        keyValuePairs.put(Tags.LONG, TwistApplication.getInstance().getPrefManager().getLocation().getLongitude() + "");
        keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
        Callable<Void> eventDetail = new EventDetailTask(keyValuePairs);
        ThreadUtils.getDefaultExecutorService().submit(eventDetail);

    }

    /**
     * Replies for other groups are ignored. On success the member list is replaced, and if the map
     * is ready, markers are redrawn and the route from the user's location is fetched again.
     * Without a map, onMapReady later draws the stored members.
     */
    @Subscribe
    public void eventDetail(final EventDetailResponse response) {
        if (!response.getGroupId().equals(event.getGroupId())) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (eventProgressDialog != null && eventProgressDialog.isShowing()) {
                    eventProgressDialog.dismiss();
                }
                if (response.isSuccess()) {
                    userItems.clear();
                    userItems.addAll(response.getUserItems());

                    if (googleMap != null) {
                        addMarkers();
                        otherMarkerClicked = false;
                        LatLng source = new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());

                        // The destination here is built from the destination fields, while the
                        // other route calls use event.getLatLng().
                        showPath(source, new LatLng(event.getDestLat(), event.getDestlong()), null);
                    }
                } else {
                    Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved event replaces whatever was set before recreation, so the screen comes back
        // showing the same event.
        if (savedInstanceState != null) {
            event = (Event) savedInstanceState.getSerializable("event");
        }


        // Created before registering with the bus, so any subscriber that runs can post to it.
        handler = new Handler();
        BusProvider.getInstance().register(this);
    }

    /**
     * Handles push data carrying "TAG" and "groupId" for this screen's event only; other tags are
     * ignored. Each case reloads the event from the database while keeping the current zoom, then
     * updates only what that change affects.
     */
    @Subscribe
    public void handleNotifications(Bundle bundle) {
        final String tag = bundle.getString("TAG");
        final String notificationGroupId = bundle.getString("groupId");
        if (tag != null && notificationGroupId != null) {
            if (notificationGroupId.equals(event.getGroupId())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (tag) {
                            case "group_start":
                                /**
                                 * update event status and update list and start event
                                 */
                                TwistDb twistDb = new TwistDb(getActivity());
                                try {
                                    Event storedEvent = twistDb.getGroup(event.getGroupId());
                                    if (storedEvent != null) {
                                        // The stored copy does not carry this screen's current
                                        // zoom, so it is copied over before the stored copy
                                        // replaces the event.
                                        storedEvent.setZoomLevel(event.getZoomLevel());
                                        event = storedEvent;
                                        // A started event fetches member positions; eventDetail
                                        // then draws their markers and the route.
                                        getEventDetail();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                                break;
                            case "user_cancelled_group":

                                TwistDb cancelDb = new TwistDb(getActivity());

                                try {
                                    Event storedEvent = cancelDb.getGroup(event.getGroupId());
                                    if (storedEvent != null) {
                                        storedEvent.setZoomLevel(event.getZoomLevel());
                                        event = storedEvent;
                                        getView().invalidate();
                                        // Members are dropped, so the redraw shows only "You" and
                                        // the destination.
                                        userItems.clear();
                                        addMarkers();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "user_removed_group":
                            // Joins and removals share the same handling.
                            case "user_joined_group":
                                /**
                                 * update event status and update list and update participant count.
                                 */
                                TwistDb membersDb = new TwistDb(getActivity());
                                try {
                                    Event storedEvent = membersDb.getGroup(event.getGroupId());
                                    if (storedEvent != null) {
                                        storedEvent.setZoomLevel(event.getZoomLevel());
                                        event = storedEvent;
                                        participants.setText("Participants: " + event.getNoOfMembers());
                                        // Positions are fetched again only for an active event;
                                        // otherwise only the participant count changes.
                                        if (event.getStatus() == Event.GROUP_ACTIVE) {
                                            getEventDetail();
                                        }

                                        getView().invalidate();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "user_edited_group":
                                /**
                                 * Event information is update.
                                 */
                                TwistDb db = new TwistDb(getActivity());

                                try {
                                    Event storedEvent = db.getGroup(event.getGroupId());
                                    if (storedEvent != null) {
                                        storedEvent.setZoomLevel(event.getZoomLevel());
                                        event = storedEvent;
                                        getView().invalidate();
                                        // As with cancellation, the members are dropped and the
                                        // markers are rebuilt from the edited event.
                                        userItems.clear();
                                        addMarkers();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                break;
                        }


                    }
                });
            }
        }
    }
}
