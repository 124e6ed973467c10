/*
 * A screen for changing an existing event's name, start time, duration and destination, and for
 * sending those changes to the server. The destination comes either from a place search or from
 * dragging the map under a fixed pin. When a touch ends, startTimer reads the camera target,
 * redraws the markers and passes an AddressTask to the executor through getCurrentAddress. Results
 * arrive on the Otto bus: onCurrentAddress draws the route for the newest task only, and eventEdit
 * stores the updated event and closes the screen. The field event must be set before the view is
 * built, and map work waits for onMapReady to store googleMap.
 */
package com.elvadex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.torletor.entity.Tags;
import com.torletor.net.AddressTask;
import com.torletor.net.EditEventResponse;
import com.torletor.net.EditEventTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.CustomDateTimePicker;
import com.torletor.utility.DateUtils;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.MySpinnerAdapter;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.torletor.utility.UtillFragment;
import com.torletor.utility.ZoomLevel;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class EditEvent extends UtillFragment {

	public static final String TAG = EditEvent.class.getSimpleName();

	private GoogleMap googleMap;
	private TextView startTime, setDestination, editEvent;

	private TextView addressString;

	private ProgressBar addressProgressBar;

	private AddressTask currentTask;
	private RelativeLayout placeLayout;

	private MySpinnerAdapter durationAdapter;
	private Spinner duration;
	private RelativeLayout mapTop;
	public TouchableWrapper mTouchView;
	private SupportMapFragment mapFragment;
	private Handler handler;
	private ImageView dropPin;
	/**
	 * Starts true, so a timer that fires before any touch has ended or any place has been picked
	 * does nothing.
	 */
	private boolean mapIsTouched = true;
	/**
	 * Holds the markers drawn by addMyLocation and startTimer. Clearing the list does not remove
	 * them from the map; googleMap.clear() does that.
	 */
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Set by onScaleBegin and reset on each ACTION_DOWN. When a pinch happened during a gesture,
	 * lifting the finger does not pick a new destination.
	 */
	private boolean scaleBegin = false;
	boolean addMyLocation = false;
	public ProgressDialog progressDialog;

	/**
	 * Read right away in onCreateView and onActivityCreated, so the caller must assign it before
	 * the fragment's view is created.
	 */
	public Event event;
	private EditText groupName;
	private CustomDateTimePicker startDateAndTimePicker;
	/**
	 * currentAddress is the user's position (the "You" marker) and destAddress is the chosen
	 * venue. Both are saved and restored through the instance state bundle.
	 */
	public TwistAddress currentAddress;
	public TwistAddress destAddress;
	/**
	 * Holds the latest route result. It is set to null when a new destination is chosen, so the
	 * info window shows "Calculating" until the next reply arrives.
	 */
	DistancePathETA distancePathETA;
	/**
	 * Rebuilt by every createParams call and handed to EditEventTask as the request body.
	 */
	HashMap<String, String> keyValuePairs;
	private AsyncTask<Void, Void, DistancePathETA> addressTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// The instance survives configuration changes, so the fields above keep their values while
		// the activity is recreated.
		setRetainInstance(true);
		// Paired with the unregister in onDestroy. Between the two, the @Subscribe methods receive
		// bus posts.
		BusProvider.getInstance().register(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View fragView = inflater
				.inflate(R.layout.edit_fragment_layout, container, false);
		LinearLayout topLayout = (LinearLayout) fragView.findViewById(R.id.topLayout);



		// Only present after a recreation. On a first start, both addresses stay as the caller set
		// them.
		if (savedInstanceState != null) {
			currentAddress = (TwistAddress) savedInstanceState.getSerializable("currentAddress");
			destAddress = (TwistAddress) savedInstanceState.getSerializable("destAddress");
		}

		addressString = (TextView) fragView.findViewById(R.id.addressString);
		addressProgressBar = (ProgressBar) fragView.findViewById(R.id.addressProgressBar);
		placeLayout = (RelativeLayout) fragView.findViewById(R.id.placeLayout);
		// The place search result returns to this fragment through placeFound.
		placeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((StartActivity) getActivity()).findPlace(addressString, EditEvent.this);
			}
		});

		View mapView = inflater.inflate(R.layout.map_layout_edit, container,
				false);

		View mapBottomView = inflater.inflate(R.layout.map_bottom_edit,
				container, false);

		RelativeLayout topView = (RelativeLayout) fragView
				.findViewById(R.id.topView);
		topView.bringChildToFront(placeLayout);

		mapTop = (RelativeLayout) mapView.findViewById(R.id.mapTop);
		// Wraps the bottom map view so touches pass through dispatchTouchEvent below before they
		// reach the map.
		mTouchView = new TouchableWrapper(getActivity());
		mTouchView.addView(mapBottomView);
		mapTop.addView(mTouchView);

		topLayout.addView(mapView);

		dropPin = (ImageView) mapView.findViewById(R.id.pin);

		duration = (Spinner) mapView.findViewById(R.id.duration);
		durationAdapter = UiUtils.createDurationAdapter(duration, getActivity());

		groupName = (EditText) mapView.findViewById(R.id.groupName);
		startTime = (TextView) mapView.findViewById(R.id.startTime);

		RelativeLayout bottomContainer = (RelativeLayout) mapBottomView
				.findViewById(R.id.bottomContainer);
		bottomContainer.bringChildToFront(dropPin);
		// Hidden until a single-finger drag starts. The pin then marks the camera centre that
		// becomes the destination.
		dropPin.setVisibility(View.INVISIBLE);

		groupName.setText(event.getGroupName());

		setDestination = (TextView) fragView.findViewById(R.id.setDestination);

		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				 // The picker opens at the current time, not at the event's stored start. Only
				 // confirming a choice rewrites startTime; cancelling leaves the old text in
				 // place.
				 startDateAndTimePicker = new CustomDateTimePicker(getActivity(),
						new CustomDateTimePicker.ICustomDateTimeListener() {

							@Override
							public void onSet(Dialog dialog, Calendar calendarSelected,
											  Date dateSelected, int year, String monthFullName,
											  String monthShortName, int monthNumber, int date,
											  String weekDayFullName, String weekDayShortName,
											  int hour24, int hour12, int min, int sec,
											  String AM_PM) {
								// This text is later parsed back by createParams, so its layout is
								// what the request's start and end times are computed from.
								String s =  calendarSelected.get(Calendar.DAY_OF_MONTH) + "-" +
										(monthNumber+1) + "-" + year + " " +
										hour12 + ":" + min + " " + AM_PM;

								System.out.println("s = " + s);
								startTime.setText(s);
							}

							@Override
							public void onCancel() {
									System.out.println("s = " + "Nothing done");
							}
						});

				//Set parameters
				startDateAndTimePicker.set24HourFormat(true);
				startDateAndTimePicker.setDate(Calendar.getInstance());

				//Launch picker
				startDateAndTimePicker.showDialog();


			}
		});

		// Seeds the field with the event's stored start so that an unchanged event resends the
		// same time.
		startTime.setText(DateUtils.getLocalDateString(event.getStartTime()));

		editEvent = (TextView) fragView.findViewById(R.id.createEvent);
		editEvent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies the current destination into event before validation, so event carries it
				// even when createParams then rejects an empty name.
				event.setDestLat(destAddress.getLatitude());
				event.setDestlong(destAddress.getLongitude());
				event.setAddress(destAddress.getAddress());
				UiUtils.closeKeyBoard(v, getActivity());

					if (createParams()) {
						editEvent();
					}

			}
		});

		// Converts the stored length into a count of 30-minute slots, using integer division. For
		// example, 2 hours = 7,200,000 ms / 1,800,000 = 4, which selects position 2. Any count
		// other than 1, 2, 4, 8 or 16, such as 3 for 90 minutes, leaves pos at 0.
		int factor = (int) ((event.getEndTime() - event.getStartTime()) / (30 * 60 * 1000));
		Log.d(TAG, "Factor = " + factor);
		int pos = 0;
		switch (factor) {
			case 1:
				pos = 0;
				break;
			case 2:
				pos = 1;
				break;
			case 4:
				pos = 2;
				break;
			case 8:
				pos = 3;
				break;
			case 16:
				pos = 4;
				break;
		}
		duration.setSelection(pos);

		addressProgressBar.setVisibility(View.INVISIBLE);

		return fragView;
	}

	/**
	 * Shows a blocking progress dialog and runs the update off the UI thread. The dialog stays up
	 * until eventEdit dismisses it when the reply arrives on the bus.
	 */
	public void editEvent() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Updating Event....");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		createParams();

		Callable<Void> editTask = new EditEventTask(keyValuePairs);
		ThreadUtils.getDefaultExecutorService().submit(editTask);

	}

	/**
	 * Receives the server reply to the update. On success, the returned event replaces the local
	 * one, is written to the local database, and the screen is popped off the back stack. On
	 * failure, the server's message is shown and the screen stays open for another try.
	 */
	@Subscribe
	public void eventEdit(final EditEventResponse response) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				if (response.isSuccess()) {

					event = response.getEvent();
					TwistDb twistDb = new TwistDb(getActivity());
					twistDb.updateGroup(event);
					getActivity().getSupportFragmentManager().popBackStack();
				} else {
					Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Builds the request map and returns false only when the trimmed group name is empty. In that
	 * case a toast is shown and only USER_ID is in the map.
	 */
	private boolean createParams() {

		boolean retval = true;

		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put(
				Tags.USER_ID,
				TwistApplication.getInstance().getPrefManager().getUserId());
		if (groupName.getText().toString().trim().length() > 0) {
			keyValuePairs.put(Tags.GROUP_ID,
					event.getGroupId());
			keyValuePairs.put(Tags.GROUP_NAME, groupName.getText()
					.toString().trim());
			keyValuePairs.put(Tags.DEST_LAT,
					String.valueOf(destAddress.getLatitude()));
			keyValuePairs.put(Tags.DEST_LONG,
					String.valueOf(destAddress.getLongitude()));
			// Start time is the millisecond value of the startTime text after conversion through
			// the server date format.
			keyValuePairs.put(
					Tags.START_TIME,
					""
							+ DateUtils.getTimeInMillis(DateUtils
							.getServerDateString(startTime.getText()
									.toString())));
			// End time is start plus 2^pos half-hours, the inverse of the mapping in onCreateView.
			// For example, position 3 gives 8 × 30 min = 14,400,000 ms after the start.
			keyValuePairs.put(
					Tags.END_TIME,
					""
							+ (DateUtils.getTimeInMillis(DateUtils
							.getServerDateString(startTime.getText()
									.toString())) + ((int) Math.pow(2,
							durationAdapter.getSelectedPos()) * 30 * 60 * 1000)));
		} else {
			Toast.makeText(getActivity(), "Enter event name.", Toast.LENGTH_LONG).show();
			retval = false;
		}

		return retval;
	}

	/**
	 * Marks any earlier task as cancelled and makes this one current. A late reply from the
	 * earlier task then fails the identity check in onCurrentAddress.
	 */
	public void getCurrentAddress(final AddressTask task) {
		if (currentTask != null) {
			currentTask.setCancelled(true);
		}
		currentTask = task;
		addressProgressBar.setVisibility(View.VISIBLE);

		ThreadUtils.getDefaultExecutorService().submit(task);
	}

	@Subscribe
	public void onCurrentAddress(final AddressTask  response) {
		// Bus events may be posted from the executor thread, so all view and map work is moved to
		// the UI thread, through the handler: while the retained fragment moves to a new activity,
		// getActivity() is null.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Identity comparison: only the reply to the most recently submitted task updates
				// the screen.
				if (currentTask == response) {
					addressProgressBar.setVisibility(View.INVISIBLE);
					// Route replies describe the second address (the destination); plain lookups
					// describe the first.
					if (response.isFetchPath()) {
						if (response.getTwistAddress2().getAddress() == null) {
							addressString.setText(response.getTwistAddress2().getLatitude() + " , " +
									response.getTwistAddress2().getLongitude());
						} else {
							addressString.setText(response.getTwistAddress2().getAddress());
						}
						if (response.getDistancePathETA() != null) {
							googleMap.clear();
							distancePathETA = response.getDistancePathETA();
							// The destination is moved to the last point of the route polyline, so
							// the pin drawn by addMyLocation sits where the drawn route ends.
							LatLng finalLatLng = distancePathETA.getPolylineOptions()
									.getPoints()
									.get(distancePathETA.getPolylineOptions()
											.getPoints().size() - 1);
							destAddress.setLatitude(finalLatLng.latitude);
							destAddress.setLongitude(finalLatLng.longitude);
							addMyLocation();
							googleMap.addPolyline(
									distancePathETA.getPolylineOptions());
						} else {
							Toast.makeText(getActivity(), "Unable to fetch Path", Toast.LENGTH_LONG).show();
						}

					} else {
						if (response.getTwistAddress1().getAddress() == null) {
							addressString.setText(response.getTwistAddress1().getLatitude() + " , " +
									response.getTwistAddress1().getLongitude());
						} else {
							addressString.setText(response.getTwistAddress1().getAddress());
						}

					}
				} else {
					Log.d(TAG, "wastage of task");
				}
			}
		});
	}

	/**
	 * Redraws the "You" marker and, once a route is known, the destination marker with its
	 * distance and ETA. It then zooms the camera on the event's location at a level derived from
	 * the distance between the user and the destination. The caller must have a map and non-null
	 * currentAddress and destAddress.
	 */
	public void addMyLocation() {
		markers.clear();
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLng(currentAddress
				.getLatitude(), currentAddress
				.getLongitude()));
		markerOptions.title("You");
		markerOptions.icon(BitmapDescriptorFactory
				.fromBitmap(MapUtils.getCustomMarker(
						getContext(), "You")));
		markers.add(googleMap
				.addMarker(markerOptions));

		// Without a route result, only the user's marker is drawn.
		if (distancePathETA != null) {

			MarkerOptions destMarkerOptions = new MarkerOptions();
			destMarkerOptions.position(new LatLng(destAddress
					.getLatitude(), destAddress
					.getLongitude()));
			destMarkerOptions.title("Venue Distance : "
					+ distancePathETA.getDistance() + " ETA : "
					+ distancePathETA.getDuration());
			destMarkerOptions.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.pin));
			destMarkerOptions.snippet("DEST");

			Marker destnationMarker = googleMap
					.addMarker(destMarkerOptions);
			destnationMarker.showInfoWindow();
			markers.add(destnationMarker);

		}

		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (Marker marker : markers) {
			builder.include(marker.getPosition());
		}

		LatLng centerPoint = event.getLatLng();

		float distance = MapUtils
				.calculateDistance(
						new LatLng(
								currentAddress
										.getLatitude(),
								currentAddress
										.getLongitude()),
						destAddress.getLatLng());

		float zoom = ZoomLevel.getZoomLevel(distance);

		googleMap.animateCamera(CameraUpdateFactory
				.newLatLngZoom(centerPoint, zoom));
	}

	@Override
	public void fragmentVisible() {
		getActivity().setTitle("Edit Event " + event.getGroupName());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		GoogleMapOptions mapOptions = new GoogleMapOptions();


		// The first camera position is computed here, before any map exists. It uses the stored
		// device location and the event's location, so the map opens already framing both.
		LatLng source = new LatLng(TwistApplication.getInstance().getPrefManager()
				.getLocation().getLatitude(), TwistApplication.getInstance().getPrefManager()
				.getLocation().getLongitude());

		LatLng dest = event.getLatLng();

		// Get the distance between 2 points
		float distance = MapUtils.calculateDistance(source, dest);

		float zoom = ZoomLevel.getZoomLevel(distance);



		CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(
				event.getLatLng(), zoom);
		mapOptions.camera(cameraPosition);
		// The map lives in a child fragment. googleMap is obtained later, in onResume.
		mapFragment = SupportMapFragment.newInstance(mapOptions);

		getChildFragmentManager().beginTransaction()
				.replace(R.id.mapContainer, mapFragment).commit();

		super.onActivityCreated(savedInstanceState);
	}


	/**
	 * Runs once, 20 ms after it is scheduled, on a background timer. It cancels itself and hops to
	 * the UI thread, because every step touches views and the map.
	 */
	private void startTimer() {
		final Timer timer = new Timer();
		distancePathETA = null;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				timer.cancel();
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Acts only after the finger has lifted or a place has been picked, so a
						// new touch that starts within the 20 ms suppresses the update.
						if (!mapIsTouched && !addMyLocation) {

							if (destAddress.getAddress() != null) {
								addressString.setText(destAddress.getAddress());
								addressProgressBar.setVisibility(View.INVISIBLE);
							} else {
								// After a drag, the destination becomes whatever lies at the
								// camera centre under the pin, with no address yet. The address
								// then arrives with the route reply.
								destAddress = new TwistAddress();
								destAddress.setLatitude(googleMap.getCameraPosition().target.latitude);
								destAddress.setLongitude(googleMap.getCameraPosition().target.longitude);

								addressString.setText("Getting Address...");
								addressProgressBar.setVisibility(View.VISIBLE);
							}

							// Clears both the map and the marker list before both markers are
							// redrawn. The "Destination" marker is shown until a route reply
							// redraws it with distance and ETA.
							googleMap.clear();

							markers.clear();
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.position(new LatLng(currentAddress
									.getLatitude(), currentAddress
									.getLongitude()));
							markerOptions.title("You");
							markerOptions.icon(BitmapDescriptorFactory
									.fromBitmap(MapUtils.getCustomMarker(
											getContext(), "You")));
							markers.add(googleMap
									.addMarker(markerOptions));
							MarkerOptions destMarkerOptions = new MarkerOptions();
							destMarkerOptions.position(new LatLng(destAddress
									.getLatitude(), destAddress
									.getLongitude()));
							destMarkerOptions.title("Destination");
							destMarkerOptions.snippet("DEST");
							destMarkerOptions.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.pin));

							Marker destMarker = googleMap
									.addMarker(destMarkerOptions);

							destMarker.showInfoWindow();
							markers.add(destMarker);

							// Asks for the route from the user to the new destination. The reply
							// is handled by onCurrentAddress.
							AddressTask addressTask = new AddressTask(getContext(), currentAddress, destAddress, true);
							getCurrentAddress(addressTask);
						}
					}
				});
			}
		}, 20);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the markers, the route request and the listeners are set up
		// again each time the screen returns.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				googleMap = map;

				if (currentAddress != null) {
					addMyLocation();
				}
				// The route is asked for once the map exists, because its reply draws on the map.
				getCurrentAddress(new AddressTask(getContext(), currentAddress, destAddress, true));
				if (destAddress != null) {
					if(destAddress.getAddress() != null)
						addressString.setText(destAddress.getAddress());
				}

				// Only the marker whose snippet is "DEST" gets the custom window. Returning null
				// for the others leaves the map's default window in place.
				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						View destInfoWindow = null;
						if (marker.getSnippet() != null) {
							if (marker.getSnippet().equals("DEST")) {
								destInfoWindow = getActivity()
										.getLayoutInflater().inflate(
												R.layout.dest_info_window, null,
												false);
								TextView distanceText = (TextView) destInfoWindow
										.findViewById(R.id.distanceText);
								TextView etaText = (TextView) destInfoWindow
										.findViewById(R.id.etaText);
								UiUtils.applyText(etaText, "ETA", ":" + "Calculating");
								if (distancePathETA != null) {
									distanceText.setText(distancePathETA.getDistance()
											+ " away");
									etaText.setText("ETA:"
											+ distancePathETA.getDuration());
									UiUtils.applyText(etaText, "ETA", ": "
											+ distancePathETA.getDuration());
								}
							}
						}
						return destInfoWindow;
					}

					@Override
					public View getInfoContents(Marker marker) {
						return null;
					}
				});

				// Touch handling stays inactive until this point, because it needs googleMap.
				mTouchView.init();

				googleMap
						.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
							@Override
							public void onCameraChange(CameraPosition cameraPosition) {

							}
						});
			}
		});

	}

	/**
	 * Called with the result of the place search. The destination already has an address, so
	 * startTimer shows the address directly instead of "Getting Address...". Both flags are reset
	 * so the timer's guard passes.
	 */
	@Override
	public void placeFound(Place place) {
		destAddress = new TwistAddress();
		destAddress.setLatitude(place.getLatLng().latitude);
		destAddress.setLongitude(place.getLatLng().longitude);
		destAddress.setAddress(place.getAddress().toString());
		addMyLocation = false;
		mapIsTouched = false;
		startTimer();
	}

	/**
	 * Sits in front of the map and turns touches into destination picking. One finger pans the map
	 * and shows the pin. Two or more fingers disable the map's own gestures and zoom through the
	 * scale detector.
	 */
	public class TouchableWrapper extends RelativeLayout {

		private ScaleGestureDetector scaleGestureDetector;
		private GestureDetector gestureDetector;
		private boolean isUp;
		private Handler handler = new Handler();

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			// The scale detector is created in init(), which runs from onMapReady. Until then a
			// touch goes to the map view untouched.
			if (scaleGestureDetector == null) {
				return super.dispatchTouchEvent(event);
			}
			scaleGestureDetector.onTouchEvent(event);
			// fingers tracks how many pointers are down. ACTION_DOWN resets it to 1 and ACTION_UP
			// back to 0, so a missed pointer event cannot carry over into the next gesture.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					isUp = false;
					addMyLocation = false;
					scaleBegin = false;
					mapIsTouched = true;
					fingers = 1;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					fingers++;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					fingers--;
					break;
				case MotionEvent.ACTION_UP:
					dropPin.setVisibility(View.INVISIBLE);
					mapIsTouched = false;
					isUp = true;
					// A plain drag ends by dropping the old address and choosing the camera centre
					// as the new destination. A gesture that included a pinch does not.
					if (!scaleBegin) {
						destAddress.setAddress(null);
						startTimer();
					}
					fingers = 0;
					break;
			}

			// With two fingers, the pin is hidden and map gestures are disabled. When the last
			// finger lifts, gestures are re-enabled after a short delay.
			if (fingers > 1) {
				disableScrolling();
				dropPin.setVisibility(View.INVISIBLE);
			} else if (fingers < 1) {
				enableScrolling();
			} else if (fingers == 1) {
				dropPin.setVisibility(View.VISIBLE);
				if (!isUp) {
					// While one finger is down, the old markers and route are cleared so they do
					// not trail the pin.
					clearMap();
				}
			}

			// Events from a multi-finger gesture never reach the map view; they go only to the
			// scale detector.
			return fingers > 1 ? scaleGestureDetector.onTouchEvent(event)
					: super.dispatchTouchEvent(event);

		}

		private long lastZoomTime = 0;
		private float lastSpan = -1;

		public void init() {
			scaleGestureDetector = new ScaleGestureDetector(getContext(),
					new ScaleGestureDetector.OnScaleGestureListener() {
						@Override
						public boolean onScale(
								ScaleGestureDetector detector) {
							// The first onScale call of a pinch only records the span. Later calls
							// zoom at most once per 50 ms, by the span ratio since the last
							// applied zoom.
							if (lastSpan == -1) {
								lastSpan = detector
										.getCurrentSpan();
							} else if (detector.getEventTime()
									- lastZoomTime >= 50) {
								lastZoomTime = detector
										.getEventTime();
								googleMap
										.animateCamera(
												CameraUpdateFactory
														.zoomBy(getZoomValue(
																detector.getCurrentSpan(),
																lastSpan)),
												50, null);
								lastSpan = detector.getCurrentSpan();
							}
							// Returning false keeps the detector from resetting its own scale
							// factor. The zoom here is tracked through lastSpan instead.
							return false;
						}

						@Override
						public boolean onScaleBegin(
								ScaleGestureDetector detector) {
							lastSpan = -1;
							scaleBegin = true;
							return true;
						}

						@Override
						public void onScaleEnd(
								ScaleGestureDetector detector) {
							lastSpan = -1;
						}
					});

			gestureDetector = new GestureDetector(getContext(),
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDoubleTapEvent(MotionEvent e) {
							disableScrolling();
							googleMap.animateCamera(
									CameraUpdateFactory.zoomIn(), 400,
									null);
							return true;
						}
					});
		}

		private int fingers = 0;

		private void enableScrolling() {
			if (googleMap != null) {
				if (!googleMap.getUiSettings()
						.isScrollGesturesEnabled()) {
					// Re-enabling is delayed 50 ms. disableScrolling removes this pending post if
					// a second finger lands in the meantime.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							googleMap.getUiSettings()
									.setAllGesturesEnabled(true);
						}
					}, 50);
				}
			}
		}

		private void clearMap() {
			if (googleMap != null) {
				if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
					// The check is repeated after 50 ms. If a pinch has disabled scrolling or the
					// finger has lifted by then, the markers are kept.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (googleMap.getUiSettings()
									.isScrollGesturesEnabled()
									&& !isUp) {
								googleMap.clear();

							}
						}
					}, 50);
				}
			}
		}

		private void disableScrolling() {
			// Cancels pending enable or clear posts on this wrapper's handler before gestures are
			// disabled.
			handler.removeCallbacksAndMessages(null);
			if (googleMap != null) {
				if (googleMap.getUiSettings().isScrollGesturesEnabled()) {
					googleMap.getUiSettings().setAllGesturesEnabled(
							false);
				}
			}
		}

		/**
		 * Converts the change in pinch span into map zoom levels, using base 1.55. For example, a
		 * span growing from 200 to 400 px gives ln 2 / ln 1.55 ≈ 0.693 / 0.438 ≈ 1.58 levels in;
		 * halving the span gives about −1.58.
		 */
		private float getZoomValue(float currentSpan, float lastSpan) {
			return (float) (Math.log(currentSpan / lastSpan) / Math
					.log(1.55d));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Matches the keys read back in onCreateView.
		outState.putSerializable("currentAddress", currentAddress);
		outState.putSerializable("destAddress", destAddress);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
		// A reply already posted to the main thread is dropped like a superseded one.
		currentTask = null;
	}


}
