/*
 * Hosts the main screens as fragments in contentContainer on top of DrawerActivity. On create it
 * registers on the Otto bus and attaches headless helper fragments. A location permission grant
 * starts a background location service and fetchCurrentLocation, which blocks with a dialog until
 * onLocationFound receives a fix from the bus or the cache, or null from a 30 s timeout. A fix
 * sets currentAddress, then restoreUserState routes the launch intent to a notification
 * rebroadcast, a linked group, the event list or the installed group. Group lookups run on an
 * executor and come back on the bus to groupDetail, which shows a GroupInvitation dialog.
 */
package com.elvadex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.net.GroupDetailResponse;
import com.torletor.net.GroupDetailTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.LocationHelper;
import com.torletor.utility.LocationPermissionHelper;
import com.torletor.utility.NetworkHelper;
import com.torletor.utility.NotificationClick;
import com.torletor.utility.NotificationManagement;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UtillFragment;
import com.torletor.utility.WebFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class StartActivity extends DrawerActivity implements LocationPermissionHelper.LocationCallback {

    /**
     * Matched in onActivityResult to pick out the place picker result; other request codes are
     * ignored.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 100;
    /**
     * Static reference to the most recently created instance, assigned in onCreate.
     */
    public static StartActivity mThis;
    private final String TAG = getClass().getSimpleName();
    private LocationPermissionHelper locationPermissionHelper;
    private NetworkHelper networkHelper;
    private LocationHelper locationHelper;
    /**
     * Holds the last non-null fix delivered to onLocationFound.
     */
    private Location location;
    private TextView textView;
    private NotificationManagement notificationManagement;
    private NotificationClick notificationClick;
    /**
     * Set by findPlace together with textView and read in onActivityResult, so only the most
     * recent findPlace call receives a picked place.
     */
    private UtillFragment currentFragment;
    ProgressDialog locationFetchingDialog;
    /**
     * Stays null until the first fix arrives; onLocationPermissionGranted fetches only while it is
     * null, and startHome hands it to HomeFragment as both current and destination address.
     */
    public TwistAddress currentAddress;
    /**
     * True from the start of a fetch until a non-null fix arrives or Retry clears it; while true,
     * fetchCurrentLocation does nothing.
     */
    private boolean fetchCurrentLocationCalled;
    /**
     * Shared by the quit dialog and the retry dialog, so showRetryLocationDialog also holds back
     * while the quit dialog is showing.
     */
    AlertDialog alertDialog = null;
    /**
     * Created during construction on the main thread, so every runnable posted here, including the
     * location timeout and the groupDetail work, runs on the UI thread.
     */
    private Handler handler=new Handler();
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThis = this;
        // Registration lets the @Subscribe methods onLocationFound and groupDetail receive bus
        // events; onDestroy unregisters.
        BusProvider.getInstance().register(this);
        // Each helper is looked up by tag before it is added, so a recreated activity reuses the
        // retained instance instead of adding a duplicate.
        addHelperHeadlessFragments();
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().popBackStack();
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Every fragment that can be in contentContainer while the back stack is non-empty
                // must be a UtillFragment, or this cast throws ClassCastException.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    UtillFragment utillFragment = (UtillFragment) getSupportFragmentManager().findFragmentById(R.id.contentContainer);
                    utillFragment.fragmentVisible();
                    // These five detail screens lock the drawer and show a back arrow, which pops
                    // the stack; any other top fragment gets the drawer and profile icon back.
                    if (getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventFragment||
                            getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ContactFragmnet||
                            getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ChatFragment||
                            getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof ParticipantFragment||
                            getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EditEvent) {
                        stopDrawer();
                        profileIcon.setVisibility(View.GONE);
                        iconBack.setVisibility(View.VISIBLE);
                    } else {
                        startDrawer();
                        profileIcon.setVisibility(View.VISIBLE);
                        iconBack.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // With one entry or none, back asks to quit instead of popping, so the last fragment,
        // usually the home screen, is never popped away into an empty container.
        if (this.getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            quitAlert();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the quit confirmation from a custom layout; both buttons dismiss through the
     * alertDialog field, which is assigned before show, so it is set by the time a click can
     * happen.
     */
    private void quitAlert() {
        LayoutInflater layoutInflater = getLayoutInflater();
        ViewGroup dialogContainer = (ViewGroup) layoutInflater.inflate(R.layout.alert_dialog_layout, null, false);
        TextView title = (TextView) dialogContainer.findViewById(R.id.title);
        TextView message = (TextView) dialogContainer.findViewById(R.id.message);
        TextView yes = (TextView) dialogContainer.findViewById(R.id.yes);
        TextView no = (TextView) dialogContainer.findViewById(R.id.no);
        AlertDialog.Builder quitEvent = new AlertDialog.Builder(this);
        quitEvent.setView(dialogContainer);
        message.setText(getResources().getString(R.string.quit_confirm_message));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                finish();
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog = quitEvent.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Tags must stay as written here, including "LocationPermissionHelpe", because the lookup and
     * the add use the same string.
     */
    public void addHelperHeadlessFragments() {
        networkHelper = (NetworkHelper) getSupportFragmentManager().findFragmentByTag("NetworkHelper");
        if (networkHelper == null) {
            networkHelper = NetworkHelper.newInstance();
            getSupportFragmentManager().beginTransaction().add(networkHelper, "NetworkHelper").commit();
        }
        locationHelper = (LocationHelper) getSupportFragmentManager().findFragmentByTag("LocationHelper");
        if (locationHelper == null) {
            locationHelper = LocationHelper.newInstance();
            getSupportFragmentManager().beginTransaction().add(locationHelper, "LocationHelper").commit();
        }
        locationPermissionHelper = (LocationPermissionHelper) getSupportFragmentManager().findFragmentByTag("LocationPermissionHelpe");
        if (locationPermissionHelper == null) {
            locationPermissionHelper = LocationPermissionHelper.newInstance();
            getSupportFragmentManager().beginTransaction().add(locationPermissionHelper, "LocationPermissionHelpe").commit();
        }
        notificationManagement = (NotificationManagement) getSupportFragmentManager().findFragmentByTag(NotificationManagement.TAG);
        if (notificationManagement == null) {
            notificationManagement = NotificationManagement.newInstance();
            getSupportFragmentManager().beginTransaction().add(notificationManagement, NotificationManagement.TAG).commit();
        }
        notificationClick = (NotificationClick) getSupportFragmentManager().findFragmentByTag(NotificationClick.TAG);
        if (notificationClick == null) {
            notificationClick = NotificationClick.newInstance();
            getSupportFragmentManager().beginTransaction().add(notificationClick, NotificationClick.TAG).commit();
        }
    }

    /**
     * The picker result arrives later in onActivityResult, so the view and fragment are kept in
     * fields until then; when Play Services is unavailable the picker does not open and nothing is
     * delivered.
     */
    public void findPlace(TextView txt, UtillFragment fragment) {
        textView = txt;
        currentFragment = fragment;
        try {
            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .build(this);
            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            // Picker unavailable; nothing is shown.
        } catch (GooglePlayServicesNotAvailableException e) {
            // Picker unavailable; nothing is shown.
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // A cancelled pick, neither OK nor RESULT_ERROR, changes nothing.
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(this, data);
                // The fragment gets the Place object first, then the text view shows its address.
                currentFragment.placeFound(place);
                textView.setText(place.getAddress());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    /**
     * The flag blocks a second progress dialog while one fetch is pending. A cached location from
     * preferences is delivered at once; otherwise the bus event, or no fix within 30 s, completes the
     * fetch.
     */
    public void fetchCurrentLocation() {
        Log.d(TAG, "fetchCurrentLocation called");
        if (!fetchCurrentLocationCalled) {
            fetchCurrentLocationCalled = true;
            // Non-cancelable, so the user cannot leave this dialog until onLocationFound dismisses
            // it.
            locationFetchingDialog = new ProgressDialog(this);
            locationFetchingDialog.setTitle("Location");
            locationFetchingDialog.setMessage("Fetching Current Location");
            locationFetchingDialog.setCancelable(false);
            locationFetchingDialog.setCanceledOnTouchOutside(false);
            locationFetchingDialog.show();
            // A fetch that no fix answers within 30 s ends in the retry dialog.
            handler.removeCallbacks(locationTimeout);
            handler.postDelayed(locationTimeout, 30000);
            if (TwistApplication.getInstance().getPrefManager().getLocation() != null) {
                onLocationFound(TwistApplication.getInstance().getPrefManager().getLocation());
            }
        }
    }

    /**
     * Kept as a single final instance so removeCallbacks in fetchCurrentLocation cancels the
     * timeout posted by an earlier fetch; it reports null, which leads to the retry dialog.
     */
    private final Runnable locationTimeout = new Runnable() {
        @Override
        public void run() {
            onLocationFound(null);
        }
    };

    /**
     * Only the first result of each fetch counts, because the showing dialog is the gate. Example:
     * a cached location dismisses the dialog at once; when the timeout fires 30 s later it finds
     * the dialog gone and does nothing. A bus fix that arrives after the timeout is ignored in the
     * same way.
     */
    @Subscribe
    public void onLocationFound(Location locationfound) {
        if (locationFetchingDialog != null && locationFetchingDialog.isShowing()) {
            Log.d(TAG, "On location Found");
            locationFetchingDialog.dismiss();
            if (locationfound != null) {
                location = locationfound;
                currentAddress = new TwistAddress();
                currentAddress.setLatitude(location.getLatitude());
                currentAddress.setLongitude(location.getLongitude());
                // Each successful fetch routes the activity's current intent again.
                restoreUserState(getIntent());
                // Only the success path clears the flag; after a null result it stays true until
                // Retry clears it.
                fetchCurrentLocationCalled = false;
            } else {
                showRetryLocationDialog();
            }
        }
    }

    private void showRetryLocationDialog() {
        // Skips when any dialog held in alertDialog is still showing, so repeated failures do not
        // stack retry dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(this)
                    .setTitle("Failure")
                    .setMessage("Unable to fetch Location")
                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag first lets fetchCurrentLocation pass its guard and
                            // open a new progress dialog.
                            fetchCurrentLocationCalled = false;
                            if (!fetchCurrentLocationCalled) {
                                Log.d(TAG, "Fetch current Location called from showRetryLocationDialog");
                                fetchCurrentLocation();
                            }
                        }
                    })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            alertDialog.show();
        }
    }

    /**
     * Always makes sure a home screen exists first, then acts on the intent action;
     * restoreUserState runs from onLocationFound and from onNewIntent.
     */
    private void restoreUserState(final Intent intent) {
        // With false, HomeFragment is added only if no fragment with its tag exists, so rerouting
        // does not stack home screens.
        startHome(false);
        String action = intent.getAction();
        if (action.equals("com.twist.elvadex.notification")) {
            // Resends the notification's extras 100 ms later as a local "notification_click"
            // broadcast within this app process.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(new String("notification_click"));
                    broadcastIntent.putExtras(intent.getExtras());
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                    Log.d(TAG, "Intent Broadcasted");
                }
            }, 100);
        } else if (action.equals(Intent.ACTION_VIEW)) {
            // The group id is whatever remains after removing the link prefix. A link with
            // nothing after the prefix gives an empty id and opens nothing.
            final String groupId = intent.getDataString().replace(HttpUtility.BASE_LINK_STRING, "");
            if (groupId.length() > 0) {
                // The group is read from the local database first; only an unknown id goes to the
                // server, and its answer arrives in groupDetail.
                TwistDb twistDb = new TwistDb(this);
                try {
                    Event event = twistDb.getGroup(groupId);
                    if (event == null) {
                        getGroupData(groupId, false);
                    } else {
                        startGroup(event,false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (action.equals(EventList.class.getName())) {
            // An action equal to EventList's class name opens the event list.
            startMyEvents();
        } else if (!TwistApplication.getInstance().getPrefManager().getInstalledGroupId().isEmpty()) {
            // Any other action falls back to the stored installed group id, if one exists, and
            // fetches it with the installer flag set.
            getGroupData(TwistApplication.getInstance().getPrefManager().getInstalledGroupId(), true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is not called, so getIntent() and a later onLocationFound still route the
        // intent the activity was first started with.
        restoreUserState(intent);
        Log.d(TAG, "New Intent received " + intent.getData());
    }

    @Override
    public void onLocationPermissionGranted() {
        // Nothing happens without internet or once an address is known; on a later grant with
        // currentAddress set, no new fetch starts.
        if (networkHelper.isInternetConnected(this) && currentAddress == null) {
            if (locationHelper.canGetLocation(this)) {
                startService(new Intent(this, BackgroundLocationService.class));
                Log.d(TAG, "Fetch current Location called from onLocationPermissionGranted");
                fetchCurrentLocation();
            }
        }
    }

    @Override
    public void onLocationPermissionDenied() {
        Log.d(TAG, "Permission Denied");
        // Denying the location permission closes the activity.
        finish();
    }

    @Override
    public void profileItemClicked(String viewTag, View view, int position, long id, AdapterView<?> adapterView, boolean closedrawer) {
        super.profileItemClicked(viewTag, view, position, id, adapterView, closedrawer);
        // Matched against the tag strings of the drawer items; a tag that matches no case gets
        // only the handling in super.
        switch (viewTag) {
            case "Profile Item":
                startProfile();
                break;
            case "Create Event":
                // Passing true forces a new HomeFragment on top unless one is already the top
                // fragment.
                startHome(true);
                break;
            case "My Events":
                startMyEvents();
                break;
            case "Privacy Policy":
                openWeb("Privacy Policy");
                break;
            case "About us":
                openWeb("About us");
                break;
            case "Contact Us":
                openWeb("Contact Us");
                break;
        }
    }

    private void startProfile() {

    }

    /**
     * With istop true, it adds unless the top of the container is already HomeFragment; with
     * false, it adds only if no fragment carries HomeFragment.TAG anywhere. Example:
     * startHome(true) while EventList is on top adds a second HomeFragment above it, but
     * startHome(false) in that state adds nothing if a home screen sits below. currentAddress is
     * null if no fix has arrived yet.
     */
    public void startHome(boolean istop) {
        if (istop && !(this.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof HomeFragment)) {
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.currentAddress = currentAddress;
            homeFragment.destAddress = currentAddress;
            this.getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, homeFragment, HomeFragment.TAG)
                    .addToBackStack(null).commitAllowingStateLoss();
        } else if (this.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) == null) {
            HomeFragment homeFragment = new HomeFragment();
            homeFragment.currentAddress = currentAddress;
            homeFragment.destAddress = currentAddress;
            this.getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, homeFragment, HomeFragment.TAG)
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    public void openWeb(String url) {
        WebFragment web = new WebFragment();
        web.setTag(url);
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.contentContainer, web);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void startMyEvents() {
        // Skips when EventList is already on top, so repeated taps do not stack lists.
        if (!(this.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof EventList)) {
            Log.d(TAG, "Event List ");
            EventList eventList = new EventList();
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.contentContainer, eventList);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * popBackStack only queues the pop, so the findFragmentById check below still sees the
     * fragment that was on top before it. When an EventFragment is on top it is popped, so group
     * screens replace each other instead of stacking; otherwise the drawer is locked here, before
     * the back stack listener runs.
     */
    public void startGroup(Event event,boolean shouldinvalidatebackstack) {
        if(shouldinvalidatebackstack){
            getSupportFragmentManager().popBackStack();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        if (fragment instanceof EventFragment) {
            getSupportFragmentManager().popBackStack();
        } else {
            stopDrawer();
        }
        EventFragment eventFragment = new EventFragment();
        eventFragment.event = event;
        getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, eventFragment).
                addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Opens the same group screen as startGroup, without popping first.
     */
    public void startChat(Event event) {
        startGroup(event,false);
    }

    @Subscribe
    public void groupDetail(final GroupDetailResponse groupResponse) {
        // Posting to the handler moves the UI work onto the main thread, whichever thread the bus
        // event was posted from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Depends on getGroupData having created progressDialog; every request goes
                // through getGroupData, which shows it.
                progressDialog.dismiss();
                if (groupResponse.isSuccess()) {
                    // A rotation fetches the group again, while its retained invitation still shows.
                    GroupInvitation shown = (GroupInvitation) getSupportFragmentManager().findFragmentByTag(GroupInvitation.TAG);
                    if (shown != null && ((Event) shown.getArguments().getSerializable("event")).getGroupId().equals(groupResponse.getEvent().getGroupId())) {
                        return;
                    }
                    GroupInvitation groupInvitation = new GroupInvitation();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", groupResponse.getUser());
                    bundle.putSerializable("event", groupResponse.getEvent());
                    // The installer flag is passed through from getGroupData's isinstaller
                    // argument, via the task and its response.
                    bundle.putSerializable("isInstaller", groupResponse.isInstaller());
                    groupInvitation.setArguments(bundle);
                    groupInvitation.show(getSupportFragmentManager(), GroupInvitation.TAG);
                } else {
                    Toast.makeText(getApplicationContext(), groupResponse.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Shows a non-cancelable wait dialog and submits GroupDetailTask to the shared executor
     * without waiting; the result comes back only through the bus to groupDetail, which dismisses
     * the dialog.
     */
    private void getGroupData(String groupId, boolean isinstaller) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait....");
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(Tags.GROUP_ID, groupId);
        params.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
        Callable<Void> callable = new GroupDetailTask(params,isinstaller);
        ThreadUtils.getDefaultExecutorService().submit(callable);
    }

    /**
     * The pop is only queued, so startMyEvents runs 100 ms later, by which point its top-fragment
     * check looks at the fragment beneath the popped one.
     */
    public void openEventList(){
        getSupportFragmentManager().popBackStack();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startMyEvents();
            }
        },100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog still showing is dismissed before the window goes, so none is left attached
        // to a destroyed activity.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.dismiss();
        if (locationFetchingDialog != null && locationFetchingDialog.isShowing())
            locationFetchingDialog.dismiss();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // Unregistering stops bus events from reaching this instance once it is destroyed.
        BusProvider.getInstance().unregister(this);
        TwistDb twistDb = new TwistDb(getApplicationContext());
        // Runs on every destroy, including one caused by a configuration change, using the
        // application context.
        twistDb.checkIsAnyGroupRunning(getApplicationContext());
        Log.d(TAG, "onDestroy");
    }
}
