/*
 * Shows a map with the user's position and a chosen destination, and keeps the address bar,
 * markers and route in step with it. A destination comes either from a place search (placeFound)
 * or from dragging the map under a centre pin (TouchableWrapper); both end in startTimer, which
 * redraws the markers and submits a path AddressTask on a background executor. Replies arrive on
 * the bus in onCurrentAddress, and only the most recently submitted task may change the UI.
 * currentAddress, destAddress, distancePathETA and the mapIsTouched/addMyLocation flags are shared
 * by the touch code, the timer and the bus handlers. onActivityCreated must run before onResume,
 * since the map callback relies on the map fragment it creates.
 */
package com.elvadex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torletor.entity.Event;
import com.torletor.net.AddressTask;
import com.torletor.net.EventResponse;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.torletor.utility.UtillFragment;
import com.torletor.utility.ZoomLevel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Retained across configuration changes and subscribed to the bus from onCreate until onDestroy.
 */
public class HomeFragment extends UtillFragment {
    public static final String TAG=HomeFragment.class.getSimpleName();
    /**
     * The user's own position: origin of every path lookup and the place of the "You" marker.
     */
    public TwistAddress currentAddress;
    /**
     * The destination; its address text is set to null when the map is dragged, which tells the
     * timer to rebuild it from the camera centre.
     */
    public TwistAddress destAddress;
    private TextView addressString;
    private ProgressBar addressProgressBar;
    private RelativeLayout placeLayout;
    private TextView setDestination;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Starts true, so the timer body does nothing until placeFound or a finger lift sets it false.
     */
    private boolean mapIsTouched = true;
    /**
     * The last submitted lookup; replies from any other task are dropped by an identity check in
     * onCurrentAddress.
     */
    private AddressTask currentTask;
    private ImageView dropPin;
    private ImageView destMarker;
    private TextView activeGroupCounter;
    private ImageView groupListButton;
    private ImageView createEvent;
    /**
     * Makes addMyLocation's extra move to the user's position happen only on its first call.
     */
    private boolean cameraAnimated;
    private Event event;
    /**
     * Markers placed by the latest redraw; clearing this list does not remove them from the map.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Set when a pinch begins and reset on the next ACTION_DOWN, so lifting the fingers after a
     * pinch does not move the destination.
     */
    private boolean scaleBegin=false;
    public TouchableWrapper mTouchView;
    /**
     * Route from the latest successful path reply; null means no route, so no destination marker
     * in addMyLocation and "Calculating" in the info window.
     */
    DistancePathETA distancePathETA;
    /**
     * Lets the timer body run once per drag or place choice; ACTION_DOWN and placeFound reset it
     * to false.
     */
    boolean addMyLocation = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
        // Needed for the @Subscribe methods to receive events; undone in onDestroy.
        BusProvider.getInstance().register(this);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.home_fragment_layout, container, false);
        LinearLayout topLayout = (LinearLayout) view.findViewById(R.id.topLayout);

        // Saved addresses replace whatever the fields held, so the map reopens on the same origin
        // and destination.
        if (savedInstanceState != null) {
            currentAddress = (TwistAddress) savedInstanceState.getSerializable("currentAddress");
            destAddress = (TwistAddress) savedInstanceState.getSerializable("destAddress");
        }
        addressString = (TextView) view.findViewById(R.id.addressString);
        addressProgressBar = (ProgressBar) view.findViewById(R.id.addressProgressBar);
        placeLayout = (RelativeLayout) view.findViewById(R.id.placeLayout);
        // The place search in the host activity reports back through placeFound.
        placeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StartActivity) getActivity()).findPlace(addressString, HomeFragment.this);

            }
        });
        setDestination = (TextView) view.findViewById(R.id.setDestination);

        // The map layout sits inside a TouchableWrapper so every touch on the map passes through
        // its dispatchTouchEvent first.
        View v = inflater.inflate(R.layout.map_layout, container, false);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(v);
        topLayout.addView(mTouchView);

        createEvent = (ImageView) view.findViewById(R.id.createEvent);
        // Copies the destination into the event and opens EventCreateFragment on the back stack;
        // destAddress must be set before this button is tapped.
        createEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event.setDestLat(destAddress.getLatitude());
                event.setDestlong(destAddress.getLongitude());
                event.setAddress(destAddress.getAddress());
                EventCreateFragment eventCreateFragment = new EventCreateFragment();
                eventCreateFragment.event = event;
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, eventCreateFragment).addToBackStack("Create Event").commit();
            }
        });
        groupListButton = (ImageView) view.findViewById(R.id.groupListButton);
        groupListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StartActivity) getActivity()).startMyEvents();
              ((StartActivity) getActivity()).startDrawer();

            }
        });
        dropPin = (ImageView) view.findViewById(R.id.pin);
        destMarker = (ImageView) view.findViewById(R.id.destMarker);
        activeGroupCounter = (TextView) view.findViewById(R.id.activeGroupCounter);
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.baseLayout);
        // Keeps the buttons, counter and centre pin drawn above the map added to the layout.
        layout.bringChildToFront(view.findViewById(R.id.createEventLay));
        layout.bringChildToFront(groupListButton);
        layout.bringChildToFront(activeGroupCounter);
        RelativeLayout maptopLayout = (RelativeLayout) view.findViewById(R.id.maptopLayout);
        maptopLayout.bringChildToFront(dropPin);
        maptopLayout.bringChildToFront(destMarker);

        // First lookup resolves the current address; its reply fills the address bar through
        // onCurrentAddress.
        AddressTask task = new AddressTask(getContext(), currentAddress);
        getCurrentAddress(task);
        addressString.setText("Getting Address");
        addressProgressBar.setVisibility(View.INVISIBLE);
        event = new Event();
        return view;
    }

    /**
     * With status true the "You" marker is added; the destination marker is added only when a
     * route is known, titled with its distance and ETA. Callers that need a clean map call
     * googleMap.clear() first, as onCurrentAddress and onEventCreate do. Reads currentAddress,
     * destAddress and googleMap, which must all be set.
     */
    public void addMyLocation(boolean status) {
        markers.clear();
        if(status) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude()));
            marker.title("You");
            marker.snippet("");
            marker.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getCustomMarker(getContext(), "You")));
            Marker m = googleMap.addMarker(marker);
            markers.add(m);
        }

        if(distancePathETA != null ) {
            MarkerOptions marker = new MarkerOptions();
            marker.position(new LatLng(destAddress.getLatitude(), destAddress.getLongitude()));
            marker.title("Venue Distance : " + distancePathETA.getDistance()
                            + " ETA : " + distancePathETA.getDuration()
            );
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
            // The "DEST" snippet is what makes the info window adapter draw the distance/ETA
            // window for this marker.
            marker.snippet("DEST");
            Marker m = googleMap.addMarker(marker);
            m.showInfoWindow();
            markers.add(m);

        }

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for(Marker m : markers) {
            b.include(m.getPosition());
        }
        // The camera centres on the destination at a zoom that ZoomLevel derives from the
        // straight-line distance between the two points.
        LatLng autoZoomPos = destAddress.getLatLng();
        float distance =  MapUtils.calculateDistance(new LatLng(currentAddress.getLatitude(),currentAddress.getLongitude()),destAddress.getLatLng());
        float zoomLevel =  ZoomLevel.getZoomLevel(distance);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(autoZoomPos, zoomLevel));
        // On the first call only, a second animation to the user at zoom 13 starts and takes over
        // from the one just begun, so the camera ends on the user.
        if(!cameraAnimated) {
            cameraAnimated = true;
            animateGoogleMap(new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude()));
        }

    }

    /**
     * Always uses the fixed zoom 13, the same as the map's starting camera.
     */
    public void animateGoogleMap(LatLng latLng) {
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.fromLatLngZoom(latLng, 13)));
    }

    /**
     * Flags the previous task as cancelled and remembers the new one, so a late reply from the old
     * task fails the identity check in onCurrentAddress. The progress bar stays visible until the
     * matching reply arrives.
     */
    public void getCurrentAddress(AddressTask addressTask) {
        Log.d(TAG, "Current Addresss called ");
        if(currentTask != null){
            currentTask.setCancelled(true);
        }
        currentTask = addressTask;
        addressProgressBar.setVisibility(View.VISIBLE);
        ThreadUtils.getDefaultExecutorService().submit(addressTask);
    }

    @Subscribe
    public void onCurrentAddress(final AddressTask response) {

        // Bus events can arrive off the main thread, so all view and map work is moved to the UI
        // thread, through its looper: while the retained fragment moves to a new activity,
        // getActivity() is null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Current Addresss response " + String.valueOf(currentTask)+"   "+String.valueOf(response));

                // Identity, not equality: after two quick drags only the second task's reply is
                // shown, and the first one's is logged and ignored.
                if (currentTask == response) {
                    addressProgressBar.setVisibility(View.INVISIBLE);
                    // A path reply shows the second address in the bar, any other the first;
                    // addressText falls back to coordinates when no text was resolved.
                    if(response.isFetchPath()) {
                        addressString.setText(addressText(response.getTwistAddress2()));

                        if(response.getDistancePathETA()!= null) {
                            googleMap.clear();
                            distancePathETA = response.getDistancePathETA();
                            // The destination is moved to the route's last point so its marker
                            // sits where the drawn path ends; an empty point list would throw
                            // here.
                            LatLng finalLatLng = distancePathETA.getPolylineOptions().getPoints().get(distancePathETA.getPolylineOptions().getPoints().size()-1);
                            destAddress.setLatitude(finalLatLng.latitude);
                            destAddress.setLongitude(finalLatLng.longitude);
                            // The map was cleared just before, so the "You" and destination
                            // markers are redrawn and the polyline is drawn over them.
                            addMyLocation(true);
                            googleMap.addPolyline(distancePathETA.getPolylineOptions());


                        } else {
                           Toast.makeText(getActivity(), "Unable to fetch Path", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        addressString.setText(addressText(response.getTwistAddress1()));
                    }


                }
                else {
                    Log.d(TAG, "wastage of task");
                }
            }
        });
    }

    @Override
    public void fragmentVisible() {
        // Shows the number of groups stored in the local database, capped in text: 9 shows as "9",
        // 12 as "9+". On a JSONException the previous text stays.
        getActivity().setTitle("Elvadex");
        TwistDb twistDb = new TwistDb(getActivity());
        try {
            StringBuilder activeGroupCount = new StringBuilder();
            int count = twistDb.showAllGroups().size();
            if(count > 9) {
                activeGroupCount.append("9+");
            } else {
                activeGroupCount.append(count);
            }
            activeGroupCounter.setText(activeGroupCount.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEventCreate(final EventResponse eventResponse) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an event is created, the destination falls back to the current location,
                // whose address shows, and the old path is dropped, so only the "You" marker is
                // redrawn.
                destAddress = currentAddress;
                // destAddress and currentAddress now refer to the same object, so a later change
                // to destAddress, such as a drag's setAddress(null), also changes currentAddress
                // until startTimer replaces it.
                addressString.setText(addressText(currentAddress));
                distancePathETA = null;
                googleMap.clear();
                addMyLocation(true);

            }
        });

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The map starts at the user's position at zoom 13, so currentAddress must already be set
        // when this runs; onResume relies on mapFragment being created here.
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.camera(CameraPosition.fromLatLngZoom(currentAddress.getLatLng(), 13));
        mapFragment = SupportMapFragment.newInstance(mapOptions);
        //commit
        getChildFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Drops the old route, then after 20 ms moves to the UI thread and, if no finger is down and
     * this gesture has not yet been handled, redraws the "You" and destination markers and submits
     * a path lookup.
     */
    private void startTimer() {
        distancePathETA = null;
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs a single task, so its thread is ended at once.
                t.cancel();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mapIsTouched && !addMyLocation)
                        {
                            addMyLocation = true;
                            // A place search leaves its address text in place and it is shown
                            // directly; after a drag the text is null and the camera centre
                            // becomes the destination.
                            if (destAddress.getAddress() != null) {
                                addressString.setText(destAddress.getAddress());
                                addressProgressBar.setVisibility(View.INVISIBLE);
                            }
                            else {
                                // A new object, so the dragged destination no longer shares its
                                // instance with currentAddress.
                                destAddress = new TwistAddress();
                                destAddress.setLatitude(googleMap.getCameraPosition().target.latitude);
                                destAddress.setLongitude(googleMap.getCameraPosition().target.longitude);
                                addressString.setText("Getting Address...");
                                addressProgressBar.setVisibility(View.VISIBLE);
                            }
                            googleMap.clear();
                            markers.clear();
                            MarkerOptions markerOptions = new MarkerOptions();
                            markerOptions.position(new LatLng(currentAddress.getLatitude(), currentAddress.getLongitude()));
                            markerOptions.title("You");
                            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(MapUtils.getCustomMarker(getContext(), "You")));
                            markers.add(googleMap.addMarker(markerOptions));

                            MarkerOptions destMarkerOptions = new MarkerOptions();
                            destMarkerOptions.position(new LatLng(destAddress.getLatitude(), destAddress.getLongitude()));
                            destMarkerOptions.title("Destination");
                            destMarkerOptions.snippet("DEST");
                            destMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin));
                            Marker destinationMarker = googleMap.addMarker(destMarkerOptions);
                            destinationMarker.showInfoWindow();
                            markers.add(destinationMarker);
                            googleMap.getUiSettings().setMapToolbarEnabled(true);

                            // Path lookup from the user to the destination; onCurrentAddress draws
                            // the route and moves the destination marker to its end.
                            AddressTask task = new AddressTask(getContext(), currentAddress, destAddress, true);
                            getCurrentAddress(task);
                        }
                    }
                });
            }
        }, 20);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Everything that needs the map waits for this callback: drawing markers, the info window
        // adapter and the touch wrapper's detectors.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {
                googleMap = map;
                // addMyLocation(false) draws no "You" marker, only the destination when a route is
                // known, and it also reads destAddress.
                if (currentAddress != null)
                    addMyLocation(false);
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View getInfoWindow(Marker marker) {
                        View destInfoWindow = null;
                        if(marker.getSnippet() != null && marker.getSnippet().equals("DEST")) {
                            destInfoWindow = getActivity().getLayoutInflater().inflate(R.layout.dest_info_window, null, false);
                            TextView distanceText = (TextView) destInfoWindow.findViewById(R.id.distanceText);
                            TextView etaText = (TextView) destInfoWindow.findViewById(R.id.etaText);
                            // Shows "Calculating" until a route is known, then the route's
                            // distance and duration.
                            UiUtils.applyText(etaText,"ETA",":Calculating");
                            if (distancePathETA != null) {
                                distanceText.setText(distancePathETA.getDistance() + " away");
                                etaText.setText("ETA:" + distancePathETA.getDuration());
                                UiUtils.applyText(etaText,"ETA" ,  ": " + distancePathETA.getDuration());
                            }
                        }
                        return destInfoWindow;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return null;
                    }
                });

                // Before this call the wrapper passes every touch straight to the map.
                mTouchView.init();
                // Brings the camera and address bar back to the destination after the fragment
                // resumes.
                if (destAddress != null) {
                    animateGoogleMap(new LatLng(destAddress.getLatitude(), destAddress.getLongitude()));
                    addressString.setText(addressText(destAddress));
                    addressProgressBar.setVisibility(View.INVISIBLE);
                }

                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                    }
                });

            }
        });

    }

    @Override
    public void placeFound(Place place) {
        destAddress = new TwistAddress();
        destAddress.setLatitude(place.getLatLng().latitude);
        destAddress.setLongitude(place.getLatLng().longitude);
        destAddress.setAddress(place.getAddress().toString());
        addMyLocation =false;
        mapIsTouched = false;
        startTimer();
    }

    /**
     * The address text, or the coordinates as "lat , long" when no address text was resolved.
     */
    private static String addressText(TwistAddress address) {
        return address.getAddress() != null ? address.getAddress()
                : address.getLatitude() + " , " + address.getLongitude();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getInstance().unregister(this);
        // A reply already posted to the main thread is dropped like a superseded one.
        currentTask = null;
    }

    /**
     * Both addresses are stored as Serializable and read back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("currentAddress", currentAddress);
        outState.putSerializable("destAddress", destAddress);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sits over the map view and sees every touch first. It counts fingers: with two or more, the
     * map's own gestures are turned off and a pinch zooms the camera through its own scale
     * detector. With one finger the centre pin shows and the map is cleared, and lifting the last
     * finger sets a new destination at the camera centre unless a pinch happened.
     */
    public class TouchableWrapper extends RelativeLayout {
        private ScaleGestureDetector scaleGestureDetector;
        private GestureDetector gestureDetector;

        public TouchableWrapper(Context context) {
            super(context);
        }

        /**
         * Built in onCreateView, so its runnables run on the UI thread.
         */
        private Handler handler = new Handler();
        /**
         * Fingers currently down, rebuilt from the pointer events of each gesture.
         */
        private int fingers = 0;
        /**
         * True once the last finger is lifted; a pending clearMap checks it and skips the clear.
         */
        private boolean isUp;

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {

            // init(), run from onMapReady, creates the scale detector. Until then a touch goes to
            // the map view untouched.
            if (scaleGestureDetector == null) {
                return super.dispatchTouchEvent(ev);
            }
            // The scale detector sees every event, so it can follow a pinch from its first finger.
            scaleGestureDetector.onTouchEvent(ev);
            int action = ev.getAction();
            // The mask removes the pointer index bits, so a second or third finger's down or up
            // matches the POINTER cases.
            int actionCode = action & MotionEvent.ACTION_MASK;
            switch (actionCode & MotionEvent.ACTION_MASK) {
                // A new gesture resets the flags, so the coming lift can run the timer body once.
                case MotionEvent.ACTION_DOWN:
                    isUp = false;
                    addMyLocation = false;
                    scaleBegin = false;
                    mapIsTouched = true;
                    fingers = 1;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    fingers += 1;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    fingers -= 1;
                    break;
                // Hides the pin; unless this gesture was a pinch, the destination loses its
                // address text and the timer rebuilds it from the camera centre.
                case MotionEvent.ACTION_UP:
                    dropPin.setVisibility(View.INVISIBLE);
                    destMarker.setVisibility(View.INVISIBLE);
                    mapIsTouched = false;
                    isUp = true;
                    if(!scaleBegin) {
                        destAddress.setAddress(null); // Address will be set on timer
                        startTimer();
                    }
                    fingers = 0;
                    break;
            }

            // Two or more fingers turn the map's gestures off at once; zero turns them back on
            // after 50 ms; one shows the pin and, while the finger is still down, clears markers
            // and route after 50 ms.
            if (fingers > 1) {
                disableScrolling();
                dropPin.setVisibility(View.INVISIBLE);
                destMarker.setVisibility(View.INVISIBLE);
            } else if (fingers < 1){
                enableScrolling();
            } else if (fingers == 1) {
                dropPin.setVisibility(View.VISIBLE);
                destMarker.setVisibility(View.VISIBLE);
                if (!isUp) {
                    clearMap();
                }
            }

            // Multi-finger events go only to the scale detector, so the map never sees a pinch;
            // single-finger events reach the map and pan it.
            if (fingers>1){
                return scaleGestureDetector.onTouchEvent(ev);
            } else {

                return super.dispatchTouchEvent(ev);
            }
        }
        public void init() {
            scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (lastSpan == -1) {
                        lastSpan = detector.getCurrentSpan();
                    } else if (detector.getEventTime() - lastZoomTime >= 50) {
                        lastZoomTime = detector.getEventTime();
                        googleMap.animateCamera(CameraUpdateFactory.zoomBy(getZoomValue(detector.getCurrentSpan(), lastSpan)), 50, null);
                        lastSpan = detector.getCurrentSpan();
                    }
                    return false;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // Resetting the span makes each pinch start from its own baseline; scaleBegin
                    // keeps the lift from moving the destination.
                    lastSpan = -1;
                    scaleBegin = true;
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    lastSpan = -1;
                }
            });
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {

                    disableScrolling();
                    googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 400, null);
                    return true;
                }
            });

        }
        /**
         * Acts only when the gestures are off, and turns them on 50 ms later; a second finger
         * within that time cancels it through disableScrolling.
         */
        private void enableScrolling() {
            if(googleMap != null) {
                if(!googleMap.getUiSettings().isScrollGesturesEnabled()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            googleMap.getUiSettings().setAllGesturesEnabled(true);
                        }
                    }, 50);
                }
            }
        }
        /**
         * Checks again when the runnable runs: if a pinch turned scrolling off or the finger was
         * lifted within the 50 ms, the map is left as it is.
         */
        private void clearMap() {
            if(googleMap != null) {
                if(googleMap.getUiSettings().isScrollGesturesEnabled()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (googleMap.getUiSettings().isScrollGesturesEnabled() && !isUp) {
                                googleMap.clear();
                            }
                        }
                    }, 50);
                }
            }
        }

        private void disableScrolling() {
            // Drops every pending runnable of this handler, both a pending re-enable and a pending
            // clear.
            handler.removeCallbacksAndMessages(null);
            if(googleMap != null) {
                if(googleMap.getUiSettings().isScrollGesturesEnabled()) {
                    googleMap.getUiSettings().setAllGesturesEnabled(false);
                }
            }
        }

        // adjust Zoom
        private long lastZoomTime = 0;
        /**
         * -1 means no baseline span recorded yet for the current pinch.
         */
        private float lastSpan = -1;

        /**
         * Log base 1.55 of the span ratio: spans 100 to 155 give zoomBy(1), and 200 to 100 give
         * about -1.58, a zoom out.
         */
        private float getZoomValue(float currentSpan, float lastSpan) {
            return (float) (Math.log(currentSpan / lastSpan) / Math.log(1.55));
        }
    }
}
