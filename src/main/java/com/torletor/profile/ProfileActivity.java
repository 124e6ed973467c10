/*
 * Hosts a single content screen under a custom header. When started with ITEM "event" it shows an
 * EventFragment for the Event passed in the intent, and it always attaches four headless helper
 * fragments for network, location, permission and notification work. Back navigation follows the
 * fragment back stack: pressing back with one entry left, or popping the stack to empty, opens
 * StartActivity and finishes this activity. Each time the stack changes, the fragment now in the
 * container is told it is visible.
 */
package com.torletor.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletor.entity.Event;
import com.torletor.utility.LocationHelper;
import com.torletor.utility.LocationPermissionHelper;
import com.torletor.utility.NetworkHelper;
import com.torletor.utility.NotificationManagement;
import com.torletor.utility.UtillFragment;
import com.elvadex.EventFragment;
import com.elvadex.R;
import com.elvadex.StartActivity;

public class ProfileActivity extends AppCompatActivity
		implements FragmentManager.OnBackStackChangedListener,LocationPermissionHelper.LocationCallback {
	private static final String TAG = ProfileActivity.class.getSimpleName();

	public TextView currentContentTitle ;
	private ImageView iconBack ;
	public static String profileItem ;



	private NetworkHelper networkHelper ;
	private NotificationManagement notificationManagement ;
	private LocationPermissionHelper locationPermissionHelper;
	private LocationHelper locationHelper ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		currentContentTitle = (TextView)findViewById(R.id.currentContentTitle);
		iconBack = (ImageView)findViewById(R.id.backIcon) ;
		findViewById(R.id.profileIcon).setVisibility(View.GONE);

		iconBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The pop runs synchronously, so onBackStackChanged fires before this returns;
                // popping the last entry leads straight to finishActivity.
                getSupportFragmentManager().popBackStackImmediate();
			}
		});

		// The layout supplies its own header row, so the default action bar is hidden.
		getSupportActionBar().hide();

		createCustomActionBar();

		// The "ITEM" extra must be present; only "event" adds a fragment, anything else leaves the
		// container empty. A recreated activity keeps its restored fragment and back stack.
		String item = getIntent().getStringExtra("ITEM");
		if (savedInstanceState == null && item.equals("event")){
			startEvent();
		}
		// From here on every push or pop of the back stack calls onBackStackChanged.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		addHelperHeadlessFragments();
	}

	public void addHelperHeadlessFragments() {
		// Each helper is first looked up by tag, so a recreated activity reuses the restored
		// instance instead of adding a second copy; lookup and add must use the same tag string.
		networkHelper = (NetworkHelper) getSupportFragmentManager().findFragmentByTag("NetworkHelper");
		if (networkHelper == null) {
			networkHelper = NetworkHelper.newInstance();
			getSupportFragmentManager().beginTransaction().add(networkHelper,"NetworkHelper").commit() ;
		}

		locationHelper = (LocationHelper) getSupportFragmentManager().findFragmentByTag("LocationHelper");
		if (locationHelper == null) {
			locationHelper = LocationHelper.newInstance();
			getSupportFragmentManager().beginTransaction().add(locationHelper,"LocationHelper").commit() ;
		}

		locationPermissionHelper = (LocationPermissionHelper) getSupportFragmentManager().findFragmentByTag("LocationPermissionHelpe") ;
		if (locationPermissionHelper == null) {
			locationPermissionHelper = LocationPermissionHelper.newInstance();
			getSupportFragmentManager().beginTransaction().add(locationPermissionHelper, "LocationPermissionHelpe").commit();
		}

		notificationManagement = (NotificationManagement) getSupportFragmentManager().findFragmentByTag(NotificationManagement.TAG);
		if (notificationManagement == null) {
			notificationManagement = NotificationManagement.newInstance();
			getSupportFragmentManager().beginTransaction().add(notificationManagement, NotificationManagement.TAG).commit();
		}
	}
	
	/**
	 * INVISIBLE here replaces the GONE set in onCreate, so the icon keeps its space in the header
	 * while hidden.
	 */
	public void createCustomActionBar() {
		findViewById(R.id.profileIcon).setVisibility(View.INVISIBLE);
        upperCenterText = (TextView) findViewById(R.id.currentContentTitle);
	}

    private TextView upperCenterText ;
	
	/**
	 * The Serializable "event" extra goes into the fragment's public field before the add. Adding
	 * to the back stack gives the count of 1 that onBackPressed checks, and
	 * commitAllowingStateLoss lets the add proceed even after state has been saved.
	 */
	public void startEvent() {
		EventFragment eventFragment = new EventFragment();
		eventFragment.event = (Event) getIntent().getSerializableExtra("event");
		getSupportFragmentManager().beginTransaction()
				.add(R.id.contentContainer, eventFragment).addToBackStack(null)
				.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		// With only the event fragment left, a normal back would empty the container, so the
		// activity returns to StartActivity directly.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finishActivity(null);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Opens StartActivity, then finishes this activity with the slide-back animation.
	 */
	public void finishActivity(String eventId) {
		Intent intent = new Intent(this, StartActivity.class).setAction(Intent.ACTION_MAIN);
		// eventId travels as both action and data URI; null sends ACTION_MAIN and no data.
		if (eventId != null) {
			intent.setAction(eventId);
			intent.setData(Uri.parse(eventId));
		}
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_finish_start,
				R.anim.slide_finsih_end);
	}

	@Override
	public void onBackStackChanged() {
		// A count of 0 means the last fragment was popped, e.g. through the back icon, so the
		// screen closes.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			// Every fragment placed in contentContainer must be a UtillFragment, or this cast
			// throws.
			final UtillFragment f = (UtillFragment) getSupportFragmentManager()
					.findFragmentById(R.id.contentContainer);
			f.fragmentVisible();
		} else
			finishActivity(null);
	}

	@Override
	public void setTitle(CharSequence title) {
		// The title is shown in the custom header as well as passed on as the window title.
		currentContentTitle.setText(title);
		super.setTitle(title);
	}

	/**
	 * Both permission outcomes are ignored on this screen.
	 */
	@Override
	public void onLocationPermissionGranted() {

	}

	@Override
	public void onLocationPermissionDenied() {

	}

}
