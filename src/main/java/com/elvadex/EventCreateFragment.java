/*
 * Android screen for creating an event: the user types a group name, picks a start time and a
 * duration, and sees a map with the destination, their own location and a fetched route. Pressing
 * create runs createParams to check the form and build a request map. createEvent then shows a
 * blocking dialog and runs EventCreateTask on a shared executor. The reply comes back over the
 * Otto bus to onEventCreate, which stores the result locally and leaves the screen. Route replies
 * arrive in onCurrentAddress, where only the reply from the task still held in currentTask is
 * drawn. The event field must be set before onActivityCreated and onResume, because both read it
 * with no null check.
 */
package com.elvadex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.net.AddressTask;
import com.torletor.net.EventCreateTask;
import com.torletor.net.EventResponse;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.CustomDateTimePicker;
import com.torletor.utility.DateUtils;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.MySpinnerAdapter;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.torletor.utility.UtillFragment;
import com.torletor.utility.ZoomLevel;
import com.squareup.otto.Subscribe;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

public class EventCreateFragment extends UtillFragment {
    public static final String TAG = EventCreateFragment.class.getSimpleName();
    public Event event;
    /**
     * Request parameters, rebuilt from scratch on every createParams call and then handed to
     * EventCreateTask by createEvent.
     */
    HashMap<String,String> keyValuePairs;
    public ProgressDialog progressDialog;
    private Spinner duration;
    private TextView createEvent,startTime;

    CustomDateTimePicker startDateAndTimePicker ;

    private EditText groupName;
    private ImageView hiddenImage;
    private MySpinnerAdapter durationAdapter;
    private ScrollView scrollView;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Markers added by addMyLocation; onResume empties the list before the map is set up again.
     */
    private ArrayList<Marker> markers=new ArrayList<Marker>();
    /**
     * The most recent route request; onCurrentAddress compares replies against it by identity.
     */
    private AddressTask currentTask;
    /**
     * Last accepted route result, read by the destination info window; while it is null the window
     * shows only the "Calculating" placeholder.
     */
    DistancePathETA distancePathETA;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusProvider.getInstance().register(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        // The camera zoom comes from the distance between the stored current location and the
        // event, so a farther event gives a view picked by ZoomLevel for that distance.
        LatLng src=new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(),
                TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());
        LatLng dest = event.getLatLng();
        float distance = MapUtils.calculateDistance(src, dest);
        float zoomLevel = ZoomLevel.getZoomLevel(distance);
        mapOptions.camera(CameraPosition.fromLatLngZoom(event.getLatLng(), zoomLevel));
        // The map is a child fragment that replaces whatever sits in mapContainer; onResume relies
        // on mapFragment being created here first.
        mapFragment = SupportMapFragment.newInstance(mapOptions);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.mapContainer, mapFragment)
                .commit();
        // Retaining the instance keeps fields such as mapFragment, currentTask and event across
        // activity recreation.
        setRetainInstance(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.event_create_fragment,container,false);
        hiddenImage = (ImageView) view.findViewById(R.id.hiddenImage);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        // Restores the event saved under "event" by onSaveInstanceState; with no saved state the
        // value assigned to the public field from outside is kept.
        if(savedInstanceState != null){
            event=(Event)savedInstanceState.getSerializable("event");
        }

        groupName=(EditText)view.findViewById(R.id.groupName);

        startTime=(TextView)view.findViewById(R.id.startTime);

        duration=(Spinner)view.findViewById(R.id.duration);
        // The adapter's selected position later sets the event length in createParams.
        durationAdapter = UiUtils.createDurationAdapter(duration, getActivity());

        createEvent=(TextView)view.findViewById(R.id.createEvent);
        createEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is copied into the event before validation because createParams sends
                // event.getGroupName(), untrimmed, rather than reading the field again.
                event.setGroupName(groupName.getText().toString());
                if(createParams()){
                    createEvent();
                }
            }
        });

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDateAndTimePicker=new CustomDateTimePicker(getActivity(),
                        new CustomDateTimePicker.ICustomDateTimeListener() {

                            @Override
                            public void onSet(Dialog dialog, Calendar calendarSelected,
                                              Date dateSelected, int year, String monthFullName,
                                              String monthShortName, int monthNumber, int date,
                                              String weekDayFullName, String weekDayShortName,
                                              int hour24, int hour12, int min, int sec, String AM_PM) {
                                // Builds day-month-year hour:minute AM_PM with no zero padding,
                                // one added to monthNumber and the 12-hour value, the same shape
                                // that getDateAndTime's "d-M-yyyy h:m a" pattern produces, so both
                                // kinds of text go through DateUtils.getServerDateString the same
                                // way.
                                String s=calendarSelected.get(Calendar.DAY_OF_MONTH) + "-" + (monthNumber+1) + "-"
                                        + year + " " + hour12+ ":" + min + " "  + AM_PM;
                                System.out.println("s = " + s);

                                startTime.setText(s);
                            }

                            @Override
                            public void onCancel() {

                                System.out.println("s = Nothing done");

                            }
                        });
                startDateAndTimePicker.set24HourFormat(true);
                // The picker opens at the current moment each time, not at the previously chosen
                // time.
                startDateAndTimePicker.setDate(Calendar.getInstance());
                startDateAndTimePicker.showDialog();
            }
        });
        return view;
    }

    /**
     * Returns false after a toast when the trimmed name is empty, or else when the start time text
     * is empty, so at most one toast appears. USER_ID is put before either check.
     */
    private boolean createParams() {
        boolean outcome = true;
        keyValuePairs=new HashMap<>();
        keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
        if(groupName.getText().toString().trim().length()>0){
            if (startTime.getText().toString().length()>0){
                keyValuePairs.put(Tags.GROUP_NAME, event.getGroupName());
                keyValuePairs.put(Tags.LAT,
                        String.valueOf(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude()));
                keyValuePairs.put(Tags.LONG,
                        String.valueOf(TwistApplication.getInstance().getPrefManager().getLocation().getLongitude()));
                keyValuePairs.put(Tags.DEST_LAT, String.valueOf(event.getDestLat()));
                keyValuePairs.put(Tags.DEST_LONG, String.valueOf(event.getDestlong()));
                String startTimeText =startTime.getText().toString();
                // The literal "Start Now" is swapped for the current time in the picker's text
                // format, so it can be parsed like a chosen time.
                if(startTimeText.equals("Start Now")) {
                    startTimeText = getDateAndTime();
                }
                Log.d(TAG, startTimeText);
                keyValuePairs.put(Tags.START_TIME,
                        ""+DateUtils.getTimeInMillis(DateUtils.getServerDateString(startTimeText)));
                // End time is start plus 2 to the power of the spinner position times 30 minutes:
                // position 0 adds 1,800,000 ms (30 min), and position 2 adds 4 × 30 = 120 min,
                // which is 7,200,000 ms.
                keyValuePairs.put(Tags.END_TIME,
                        "" + (DateUtils.getTimeInMillis(DateUtils.getServerDateString(startTimeText)) +
                        (int) Math.pow(2.0, durationAdapter.getSelectedPos()) * 30 * 60 * 1000));
            }else{
                Toast.makeText(getActivity(),"Select event start time.", Toast.LENGTH_LONG).show();
                outcome=false;
            }
        }else{
            Toast.makeText(getActivity(),"Enter event name.",Toast.LENGTH_LONG).show();
            outcome=false;
        }
        return outcome;
    }
    /**
     * Formats now with an English locale so the AM/PM marker matches; for example 9:05 in the
     * evening becomes "9:5 PM" for the time part.
     */
    private String getDateAndTime() {
        DateFormat dateFormat =new SimpleDateFormat("d-M-yyyy h:m a", Locale.ENGLISH);
        Date date = new Date();
        return dateFormat.format(date);
    }

    @Override
    public void fragmentVisible() {
        getActivity().setTitle(getResources().getString(R.string.createEvent));
    }

    @Override
    public void placeFound(Place place) {

    }
    /**
     * The dialog cannot be cancelled, which blocks input until onEventCreate dismisses it. The
     * Future from submit is not kept, so the only result path is the bus post.
     */
    public void createEvent(){
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setMessage("Creating Event....");
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Callable<Void> task = new EventCreateTask(keyValuePairs);
        ThreadUtils.getDefaultExecutorService().submit(task);
    }

    /**
     * Every EventResponse posted on the bus lands here; the UI work is moved onto the main thread
     * with runOnUiThread.
     */
    @Subscribe
    public void onEventCreate(
            final EventResponse eventResponse) {

        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {

                        // progressDialog exists only after createEvent has run, hence the null
                        // check before dismissing.
                        if(progressDialog!=null && progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                        if(eventResponse.isSuccess()){
                            // On success the returned event and user are saved locally and the
                            // back stack is popped; on failure the server message is shown and the
                            // form stays open.
                            TwistDb db = new TwistDb(getActivity());
                            db.addGroup(eventResponse.getEvent());
                            db.addUser(eventResponse.getUser());
                            getActivity().getSupportFragmentManager().popBackStack();

                        }else{
                            Toast.makeText(getActivity(), eventResponse.getMessage(), Toast.LENGTH_LONG)
                                    .show();
                        }
                        Log.d(TAG, "EventCreate Response Received  " + String.valueOf(eventResponse));
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume asks for the map again, re-adds the markers and fires a fresh route request.
        markers.clear();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                EventCreateFragment.this.googleMap = googleMap;
                // Only the marker with snippet "DEST" gets a custom window; for any other marker
                // both methods return null, so the Maps library draws its default window.
                EventCreateFragment.this.googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        View v = null;
                        if (marker.getSnippet() != null && marker.getSnippet().equals("DEST")) {
                            v = getActivity().getLayoutInflater().inflate(R.layout.dest_info_window, null, false);
                            TextView distanceText = (TextView) v.findViewById(R.id.distanceText);
                            TextView etaText = (TextView) v.findViewById(R.id.etaText);

                            // The placeholder is written first and replaced only when a route
                            // result exists; the final ETA text comes from the last applyText
                            // call.
                            UiUtils.applyText(etaText, "ETA", ":Calculating");
                            if (distancePathETA != null) {
                                distanceText.setText(distancePathETA.getDistance() + " away");
                                etaText.setText("ETA:" + distancePathETA.getDuration());
                                UiUtils.applyText(etaText, "ETA", ": " +distancePathETA.getDuration());
                            }
                        }
                        return v;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }

                });
                // Must run after googleMap is assigned above, since addMyLocation adds markers to
                // it.
                addMyLocation();
                LatLng src=new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(),
                        TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());
                // The route target uses the event's destination latitude and longitude fields, not
                // getLatLng as the camera does.
                LatLng dest=new LatLng(event.getDestLat(), event.getDestlong());

                showPath(src, dest, null);

            }
        });

        // hiddenImage overlays the map. On down and move the ScrollView is told not to intercept,
        // and returning false passes the touch on so the map gets drag gestures. On up,
        // interception is allowed again so the page scrolls.
        hiddenImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        // Disable touch on transparent view
                        return false;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    // Other actions, such as cancel, are consumed and leave the interception flag
                    // as the last down or move set it.
                    default:
                        return true;
                }
            }
        });

    }

    /**
     * Adds two markers: the destination, whose "DEST" snippet the info window adapter checks, and
     * a custom "You" bitmap at the stored location. This needs googleMap, so it is only called
     * from map callbacks.
     */
    public void addMyLocation() {
        //Making a Marker for the destination location
        MarkerOptions destMarkerOptions = new MarkerOptions();
        destMarkerOptions
                .position(new LatLng(event.getDestLat(), event.getDestlong())).title("Destination").snippet("DEST")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
        markers.add(googleMap.addMarker(destMarkerOptions));

        //Making a Marker for the current location
        MarkerOptions locationMarkerOptions = new MarkerOptions();
        LatLng currLoc=new LatLng(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude(),
                TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());
        locationMarkerOptions
                .position(currLoc).title("You").snippet("")
                .icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getCustomMarker(getContext(), "You")));
        markers.add(googleMap.addMarker(locationMarkerOptions));
    }

    public void getCurrentAddress(AddressTask task){
        // The previous task only gets its cancelled flag set; if its reply still arrives, the
        // identity check in onCurrentAddress drops it.
        if(currentTask !=null){
            currentTask.setCancelled(true);
        }
        currentTask=task;
        ThreadUtils.getDefaultExecutorService().submit(task);
    }

    @Subscribe
    public void onCurrentAddress(final AddressTask response) {
        // The task posts from the executor thread; while the retained fragment moves to a new
        // activity getActivity() is null, so the work goes through the main looper.
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Only the reply from the latest submitted task is used, so a slow older
                        // request can never overwrite a newer route.
                        if (currentTask == response) {
                            //drawing the path if isFetchPath of the task is true
                            if (response.isFetchPath()) {
                                if (response.getDistancePathETA() != null) {
                                    // clear removes the markers and any earlier polyline, which is
                                    // why addMyLocation runs again before the new line is drawn.
                                    googleMap.clear();
                                    distancePathETA = response.getDistancePathETA();
                                    addMyLocation();
                                    googleMap.addPolyline(distancePathETA.getPolylineOptions());
                                } else {
                                    Toast.makeText(getActivity(), "Unable to fetch Path", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            Log.d(TAG, "wastage of task");
                        }
                    }
                });


    }

    /**
     * Each call goes through getCurrentAddress, so any route request still in flight is superseded
     * by this one.
     */
    private void showPath(LatLng src, LatLng dest,
                          ArrayList<LatLng> allStops) {
        AddressTask task = new AddressTask(getActivity(), src, dest, true);
        getCurrentAddress(task);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further bus delivery to this fragment.
        BusProvider.getInstance().unregister(this);
        // A reply already posted to the main thread is dropped like a superseded one.
        currentTask = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the event so onCreateView can restore it; the event object must therefore be
        // serializable.
        savedInstanceState.putSerializable("event",event);

    }

}
