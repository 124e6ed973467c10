/*
 * Takes a name and logs the user in. login shows a blocking progress dialog and submits a
 * LoginTask with the name, the GCM id and, when known, the last stored location. The task runs on
 * the shared executor. The outcome arrives as a LoginResponse on the bus, and onLogin handles it
 * on the main thread. On success the content is replaced with MobileVerify; on failure the dialog
 * closes and the message is shown. The bus registration spans onCreate to onDestroy, so a reply
 * that comes while the view is gone is still received.
 */
package com.elvadex;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.torletor.entity.Tags;
import com.torletor.net.LoginResponse;
import com.torletor.net.LoginTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.MobileVerify;
import com.torletor.utility.PrefManager;
import com.torletor.utility.UtillFragment;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * Asks for the user's name and logs in with it; a successful login goes on to MobileVerify.
 */
public class LoginFragment extends UtillFragment {

	/**
	 * Public so callers can use it as a fragment tag or log tag.
	 */
	public static final String TAG = LoginFragment.class.getSimpleName();

	private EditText name;
	private Handler handler;
	/**
	 * Only set once login runs, which is why onLogin checks it for null.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the main thread before registering, so LoginResponse can be handled on it.
		handler = new Handler();
		BusProvider.getInstance().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_fragment, container, false);
		name = (EditText) view.findViewById(R.id.name);
		Button login = (Button) view.findViewById(R.id.login);
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input is rejected, and the trimmed name is what is sent.
				if (name.getText().toString().trim().isEmpty()) {
					Toast.makeText(getActivity(), "Please enter your name", Toast.LENGTH_LONG).show();
				} else {
					login(name.getText().toString().trim());
				}
			}
		});
		return view;
	}

	private void login(String userName) {
		// Not cancelable, so the user cannot start a second login before the reply dismisses it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Logging in....");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		PrefManager prefManager = TwistApplication.getInstance().getPrefManager();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(Tags.NAME, userName);
		// Sends whatever id is stored, which is empty while push registration has not finished.
		params.put(Tags.GCM_ID, prefManager.getGcmId());
		Location location = prefManager.getLocation();
		// Latitude and longitude are left out when no fix has been saved yet.
		if (location != null) {
			params.put(Tags.LAT, String.valueOf(location.getLatitude()));
			params.put(Tags.LONG, String.valueOf(location.getLongitude()));
		}
		Callable<Void> task = new LoginTask(params);
		ThreadUtils.getDefaultExecutorService().submit(task);
	}

	@Subscribe
	public void onLogin(final LoginResponse response) {
		// The bus accepts posts from any thread, so the UI work is moved onto the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (response.isSuccess()) {
					// The reply can arrive after the activity saved its state, where a plain
					// commit would throw IllegalStateException.
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.contentContainer, new MobileVerify()).commitAllowingStateLoss();
				} else {
					Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void fragmentVisible() {

	}

	@Override
	public void placeFound(Place place) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the registration made in onCreate, so no later LoginResponse reaches this fragment.
		BusProvider.getInstance().unregister(this);
	}
}
