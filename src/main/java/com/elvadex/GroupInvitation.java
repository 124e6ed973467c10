/*
 * Shows an invitation to join an event, built from the "user", "event" and "isInstaller"
 * arguments, and lets the user accept or decline. Accepting sends the user id, the stored location
 * and the group id through AddUserTask on the shared executor. The AddUserResponse arrives on the
 * bus and is handled on the main-thread handler. A successful join stores the event and moves to
 * the event screen if it is active, otherwise to My Events. Declining goes home.
 */
package com.elvadex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.entity.User;
import com.torletor.net.AddUserResponse;
import com.torletor.net.AddUserTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DateUtils;
import com.torletor.utility.TwistDb;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class GroupInvitation extends DialogFragment {

	public static final String TAG = GroupInvitation.class.getSimpleName();

	private TextView inviteHeading, yes, no, title, duration, userName;

	private ImageView userPic;

	private User owner;

	private Event event;

	/**
	 * Replaced whole by createParams before each request, so a retry carries the latest stored
	 * location.
	 */
	HashMap<String, String> keyValuePairs = new HashMap<String, String>();

	/**
	 * Non-null only while a join waits for its reply. onUserJoin sets it to null, which tells
	 * onResume not to show it again.
	 */
	private ProgressDialog progressDialog;

	private boolean isInstaller;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "Creation Of group Invition Dialog");
		super.onCreate(savedInstanceState);
		handler = new Handler();
		owner = (User) getArguments().getSerializable("user");
		event = (Event) getArguments().getSerializable("event");
		isInstaller = getArguments().getBoolean("isInstaller");
		// Retained so a join in flight keeps this instance, its bus registration and its
		// progressDialog state when the activity is recreated.
		setRetainInstance(true);
		BusProvider.getInstance().register(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.group_invite_dialog, container, false);
		inviteHeading = (TextView) v.findViewById(R.id.inviteHeading);
		yes = (TextView) v.findViewById(R.id.yes);
		no = (TextView) v.findViewById(R.id.no);
		title = (TextView) v.findViewById(R.id.title);
		duration = (TextView) v.findViewById(R.id.duration);
		userName = (TextView) v.findViewById(R.id.userName);
		userPic = (ImageView) v.findViewById(R.id.userPic);

		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addUserToGroup();
			}
		});

		no.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				((StartActivity) getActivity()).startHome(false);
				TwistApplication.getInstance().getPrefManager().setInstalledGroupId("");
				dismiss();
			}
		});
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Swallow the back key so the invitation has to be answered
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
		// With the back key swallowed and outside touches ignored, yes and no are the only ways to
		// close the dialog.
		getDialog().setCanceledOnTouchOutside(false);

		userName.setText(owner.getName());
		title.setText(event.getGroupName());
		duration.setText(DateUtils.getTimeDifference(event.getStartTime(), event.getEndTime()));

		return v;
	}

	public void addUserToGroup() {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait....");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		// The wait dialog cannot be cancelled, which blocks a second tap until the reply arrives.
		createParams();
		Callable<Void> callable = new AddUserTask(keyValuePairs);
		ThreadUtils.getDefaultExecutorService().submit(callable);
	}

	@Subscribe
	public void onUserJoin(final AddUserResponse addUserResponse) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Cleared so onResume does not reopen the wait dialog after the join has finished.
				progressDialog = null;
				if (addUserResponse.isSuccess()) {
					TwistDb twistDb = new TwistDb(getActivity());
					// The response's event is what gets stored, while the active check below uses
					// the invitation's own event.
					twistDb.addGroup(addUserResponse.getEvent());
					// The installer's group, once joined, is not offered again.
					if (isInstaller) {
						TwistApplication.getInstance().getPrefManager().setInstalledGroupId("");
					}
					if (event.getStatus() == Event.GROUP_ACTIVE) {
						twistDb.checkIsAnyGroupRunning(getActivity());
						TwistApplication.getInstance().getPrefManager().setCurrentGroup(event.getGroupId());
						((StartActivity) getActivity()).startGroup(event, false);
					} else {
						((StartActivity) getActivity()).startMyEvents();
					}
					// Closed only on success. On failure the invitation stays open for another
					// try.
					dismiss();
				} else {
					Toast.makeText(getActivity(), addUserResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		// On rotation the retained fragment stays: its dialog's dismiss must not remove it, and the
		// join's wait dialog goes with the old window, to be shown again in onResume.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BusProvider.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sized to 90 percent of the screen width: with 1080 pixels, 1080 * 90 / 100 gives 972.
		// Multiplying first keeps integer division from turning the factor into zero.
		getDialog().getWindow().setLayout(TwistApplication.displayMetrics.widthPixels * 90 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A join still waiting for its reply shows its wait dialog on the recreated activity.
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(getActivity(), null, "Please wait....", true, false);
		}
	}

	private void createParams() {
		keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
		keyValuePairs.put(Tags.LAT, String.valueOf(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude()));
		keyValuePairs.put(Tags.LONG, String.valueOf(TwistApplication.getInstance().getPrefManager().getLocation().getLongitude()));
		keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
	}

}
