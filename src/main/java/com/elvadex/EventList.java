/*
 * Lists the user's events from the local TwistDb with a per-second countdown on each row. The
 * owner of an event can edit or cancel it, and a member can unlink from it. Cancel and unlink run
 * as Callables on the shared executor. Their responses arrive through the Otto bus and are handed
 * to the main-thread handler, which dismisses the wait dialog and updates the database and the
 * stored current group. A local "notifications" broadcast, heard only while resumed, reloads the
 * list, and each new adapter starts its own timer and stops the previous adapter's one.
 */
package com.elvadex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.net.CancelEventResponse;
import com.torletor.net.CancelEventTask;
import com.torletor.net.ThreadUtils;
import com.torletor.net.UnlinkResponse;
import com.torletor.net.UnlinkTask;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DateUtils;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UiUtils;
import com.torletor.utility.UtillFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.json.JSONException;

public class EventList extends UtillFragment {

	public static final String TAG = EventList.class.getSimpleName();

	/**
	 * Replaced rather than refilled on each reload. The new adapter's constructor reads this field
	 * to stop the old timer, so the field must still hold the old adapter while the new one is
	 * being built.
	 */
	GroupAdapter groupAdapter;

	private ListView listView;

	/**
	 * The list the adapter is built on. ArrayAdapter works on this same list, so removing an entry
	 * and calling notifyDataSetChanged drops its row.
	 */
	private ArrayList<Event> events;

	/**
	 * Shared by unlink and cancel. Whichever response handler runs dismisses the dialog that is
	 * showing.
	 */
	private ProgressDialog progressDialog;

	private BroadcastReceiver notificationReceiver;

	/**
	 * Assigned by showAlert after the button listeners are attached. Those listeners only run once
	 * the dialog is shown, and by then this field holds it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Created in onCreate on the main thread. Bus responses are posted through it so their UI work
	 * runs there, whatever thread delivered them.
	 */
	private Handler handler;

	private AsyncTask<HashMap<String, String>, Void, Boolean> groupTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each broadcast rereads every event from the database and installs a fresh adapter, which
		// also restarts the countdown timer. A JSONException is only printed, and the old adapter
		// stays in place.
		notificationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "on receive in GroupList ");
				try {
					events = getEvents();
					groupAdapter = new GroupAdapter(getActivity(), android.R.layout.simple_list_item_1, events);
					listView.setAdapter(groupAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		handler = new Handler();
		// Lets unlinkDone and cancelDone receive responses for the whole life of this instance.
		BusProvider.getInstance().register(this);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.group_list, container, false);
		listView = (ListView) view.findViewById(R.id.listView);
		// A list recreated with its activity (a turned phone) sees no back stack change, so it
		// fills itself.
		if (savedInstanceState != null) {
			fragmentVisible();
		}
		return view;
	}

	private ArrayList<Event> getEvents() throws JSONException {
		TwistDb twistDb = new TwistDb(getActivity());
		return twistDb.showAllGroups();
	}

	@Override
	public void fragmentVisible() {
		// If reading fails, the exception is printed and the adapter is built on whatever list
		// events held before.
		getActivity().setTitle("My Events");
		try {
			events = getEvents();
			Log.d(TAG, events.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		groupAdapter = new GroupAdapter(getActivity(), android.R.layout.simple_list_item_1, events);
		listView.setAdapter(groupAdapter);
	}

	@Override
	public void placeFound(Place place) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so only notifications that arrive while the
		// fragment is in the foreground reload the list.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(notificationReceiver,
				new IntentFilter("notifications"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(notificationReceiver);
	}

	private void unlinkUser(Event event) {
		// The user cannot dismiss the wait dialog; it stays up until unlinkDone runs. The request
		// carries the event's group id and the stored user id. The task is also given the event
		// itself, and unlinkDone removes the response's event from the list.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Unlinking you from event....");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		HashMap<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
		keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
		Callable<Void> callable = new UnlinkTask(keyValuePairs,event);
		// The returned Future is dropped, so the outcome arrives only as an UnlinkResponse on the
		// bus.
		ThreadUtils.getDefaultExecutorService().submit(callable);
	}

	@Subscribe
	public void unlinkDone(final UnlinkResponse unlinkResponse) {
		System.out.println("unlink done called ");
		// On success the row is removed first. If the group is still stored, it is deleted. If it
		// was the current group, the current group is cleared and then set to the running event
		// that getRunning finds, if any. On failure only the server message is shown and the list
		// is left as it is.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (unlinkResponse.isSuccess()) {
					TwistDb twistDb = new TwistDb(getContext());
					try {
						Event deletedEvent = twistDb.getGroup(unlinkResponse.getGroupId());
						// ArrayList.remove matches by equals, so a row is dropped only when the
						// response's event equals an entry of events.
						events.remove(unlinkResponse.getEvent());
						groupAdapter.notifyDataSetChanged();
						if (deletedEvent != null) {
							twistDb.deleteGroup(deletedEvent.getGroupId());
							twistDb.checkIsAnyGroupRunning(getActivity());
							if (TwistApplication.getInstance().getPrefManager().getCurrentGroup().equals(deletedEvent.getGroupId())) {
								// Cleared before the lookup so no stale id is left if getRunning
								// finds nothing or throws.
								TwistApplication.getInstance().getPrefManager().setCurrentGroup("");
								Event currentEvent;
								try {
									currentEvent = twistDb.getRunning(getActivity());
									if (currentEvent != null) {
										TwistApplication.getInstance().getPrefManager().setCurrentGroup(currentEvent.getGroupId());
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						}
					} catch (JSONException e1) {
						Log.d(TAG, "Exception " + e1.getMessage());
					}

				} else {
					Toast.makeText(getActivity(), unlinkResponse.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	private void cancelGroup(Event event) {
		// Reached only from the confirmation dialog's yes button. The request has the same shape
		// as unlinkUser's, but the reply goes to cancelDone.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Cancelling event....");
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		HashMap<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put(Tags.GROUP_ID, event.getGroupId());
		keyValuePairs.put(Tags.USER_ID, TwistApplication.getInstance().getPrefManager().getUserId());
		Callable<Void> callable = new CancelEventTask(keyValuePairs,event);
		ThreadUtils.getDefaultExecutorService().submit(callable);
	}

	@Subscribe
	public void cancelDone(final CancelEventResponse response) {
		// On success the response's event is marked cancelled, saved and redrawn, and the current
		// group is then replaced as in unlinkDone. On failure the message is logged and shown.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (response.isSuccess()) {
					TwistDb twistDb = new TwistDb(getContext());
					// The row is redrawn in place by the notifyDataSetChanged below rather than
					// removed.
					response.getEvent().setStatus(Event.GROUP_CANCELLED);
					twistDb.updateGroup(response.getEvent());
					twistDb.checkIsAnyGroupRunning(getActivity());
					groupAdapter.notifyDataSetChanged();

					if (TwistApplication.getInstance().getPrefManager().getCurrentGroup().equals(response.getEvent().getGroupId())) {
						TwistApplication.getInstance().getPrefManager().setCurrentGroup("");
						Event currentEvent;
						try {
							currentEvent = twistDb.getRunning(getActivity());
							if (currentEvent != null) {
								TwistApplication.getInstance().getPrefManager().setCurrentGroup(currentEvent.getGroupId());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				} else {
					Log.d(TAG, response.getMessage());
					Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void showAlert(String title, String description, final Event event) {
		// The confirmation uses a custom layout instead of the builder's own buttons. Yes
		// dismisses the dialog and starts cancelGroup, no only dismisses it, and back or outside
		// touches are ignored.
		View alertView = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_layout, null, false);
		final TextView heading = (TextView) alertView.findViewById(R.id.title);
		final TextView message = (TextView) alertView.findViewById(R.id.message);
		final TextView yes = (TextView) alertView.findViewById(R.id.yes);
		final TextView no = (TextView) alertView.findViewById(R.id.no);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(alertView);
		heading.setText(title);
		message.setText(description);
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				cancelGroup(event);
			}
		});
		no.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * One holder per inflated row view, reused when ListView recycles that view. getView rebinds
	 * event on every call, so clicks and the countdown act on the event the row currently shows.
	 * The holder is its own click listener and tells the buttons apart by view id.
	 */
	class ViewHolder implements OnClickListener {
		ImageView unlink;
		Event event;
		TextView groupTitle, timeString, edit, delete;
		LinearLayout otherContainer;

		public void updateTimeRemaining() {
			// Active events count down to the end time, and events yet to start count down to
			// the start. Any other status keeps whatever text getView set.
			if (event.getStatus() == Event.GROUP_ACTIVE) {
				timeString.setText("Event ends in: "
						+ DateUtils.getTimeDifference(DateUtils.getLocalDateString(event.getEndTime()), 2));
			} else if (event.getStatus() == Event.GROUP_WILL_START) {
				timeString.setText("Event starts in: "
						+ DateUtils.getTimeDifference(DateUtils.getLocalDateString(event.getStartTime()), 1));
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.unlink:
				unlinkUser(event);
				break;
			case R.id.otherContainer:
				// Opening an active event also makes it the current group. Any other status opens
				// it without touching the current group.
				if (event.getStatus() == Event.GROUP_ACTIVE) {
					TwistDb twistDb = new TwistDb(getActivity());
					twistDb.checkIsAnyGroupRunning(getActivity());
					TwistApplication.getInstance().getPrefManager().setCurrentGroup(event.getGroupId());
				}
				((StartActivity) getActivity()).startGroup(event, false);
				break;
			case R.id.edit:
				// Only events yet to start can be edited. The editor gets the stored current
				// location and the event's destination. Any other status, such as GROUP_NOT_EXIST,
				// shows nothing.
				if (event.getStatus() == Event.GROUP_WILL_START) {
					EditEvent editEvent = new EditEvent();
					editEvent.event = event;
					TwistAddress currentAddress = new TwistAddress();
					currentAddress.setLatitude(TwistApplication.getInstance().getPrefManager().getLocation().getLatitude());
					currentAddress.setLongitude(TwistApplication.getInstance().getPrefManager().getLocation().getLongitude());
					TwistAddress destAddress = new TwistAddress();
					destAddress.setLatitude(event.getDestLat());
					destAddress.setLongitude(event.getDestlong());
					editEvent.currentAddress = currentAddress;
					editEvent.destAddress = destAddress;
					// Added over contentContainer with a back-stack entry, so back returns to this
					// list. commitAllowingStateLoss lets the transaction proceed even after the
					// activity has saved its state.
					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, editEvent).addToBackStack(null)
							.commitAllowingStateLoss();
				} else if (event.getStatus() == Event.GROUP_ACTIVE) {
					Toast.makeText(getActivity(), "Ongoing event can't be edited.", Toast.LENGTH_LONG).show();
				} else if (event.getStatus() == Event.GROUP_EXPIRED) {
					Toast.makeText(getActivity(), "Event has expired.", Toast.LENGTH_LONG).show();
				} else if (event.getStatus() == Event.GROUP_CANCELLED) {
					Toast.makeText(getActivity(), "Event has been already cancelled.", Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.delete:
				// Events yet to start or active ask for confirmation; any later status is reported
				// as already cancelled.
				if (event.getStatus() <= Event.GROUP_ACTIVE) {
					showAlert("Cancel", "Do you want to cancel event", event);
				}else{
					Toast.makeText(getActivity(), "Event has been already cancelled.", Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/**
	 * Two row layouts chosen by getItemViewType. Every ViewHolder it creates is kept in
	 * lstHolders, and a Timer refreshes their countdown text.
	 */
	private class GroupAdapter extends ArrayAdapter<Event> {
		/**
		 * Built with the adapter on the main thread. The timer thread posts the refresh through
		 * it, so TextViews are only touched on the main thread.
		 */
		private Handler mHandler = new Handler();
		private Runnable updateRemainingTimeRunnable = new Runnable() {

			@Override
			public void run() {
				// Locks the same list that getView appends to.
				synchronized (lstHolders) {
					for (ViewHolder holder : lstHolders) {
						holder.updateTimeRemaining();
					}
				}
			}
		};
		/**
		 * Grows by one for each row view inflated, not for each event, because recycled views keep
		 * their holder.
		 */
		private List<ViewHolder> lstHolders;
		private Timer tmr;

		public GroupAdapter(Context context, int resource, List<Event> objects) {
			super(context, resource, objects);
			lstHolders = new ArrayList<EventList.ViewHolder>();
			startUpdateTimer();
		}

		// Refreshes the countdown text of every holder once per second. The adapter this one
		// replaces stops its timer, and onDestroyView stops the last one.
		private void startUpdateTimer() {
			// Runs inside the constructor before the new adapter is assigned to groupAdapter, so
			// this cancels the adapter being replaced.
			if (groupAdapter != null) {
				groupAdapter.tmr.cancel();
			}
			tmr = new Timer();
			// The first tick comes after one second, then one every second. The TimerTask runs on
			// the Timer's own thread and only posts to mHandler.
			tmr.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.post(updateRemainingTimeRunnable);
				}
			}, 1000, 1000);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Event event = getItem(position);
			ViewHolder viewHolder;
			// With two view types declared, ListView hands back only a convertView of the same
			// layout, so the holder's fields match the type.
			int type = getItemViewType(position);
			if (convertView == null) {
				if (type == 0) {
					viewHolder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.group_list_item_two, parent, false);
					viewHolder.groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
					viewHolder.timeString = (TextView) convertView.findViewById(R.id.timeString);
					viewHolder.edit = (TextView) convertView.findViewById(R.id.edit);
					viewHolder.delete = (TextView) convertView.findViewById(R.id.delete);
					viewHolder.otherContainer = (LinearLayout) convertView.findViewById(R.id.otherContainer);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = new ViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.group_list_item, parent, false);
					viewHolder.groupTitle = (TextView) convertView.findViewById(R.id.groupTitle);
					viewHolder.timeString = (TextView) convertView.findViewById(R.id.timeString);
					viewHolder.unlink = (ImageView) convertView.findViewById(R.id.unlink);
					viewHolder.otherContainer = (LinearLayout) convertView.findViewById(R.id.otherContainer);
					convertView.setTag(viewHolder);
				}
				// Only new holders are registered; a recycled one is already in the list.
				synchronized (lstHolders) {
					lstHolders.add(viewHolder);
				}
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rebinding here keeps the timer updating the right event after a view is recycled.
			viewHolder.event = event;
			viewHolder.groupTitle.setText(event.getGroupName() + "(" + event.getNoOfMembers() + ")");
			UiUtils.applyGroupTitleCount(viewHolder.groupTitle, event.getGroupName(), "(" + event.getNoOfMembers() + ")");
			// Any status other than active, expired included, gets the start countdown here; a
			// cancelled status overwrites it below.
			if (event.getStatus() == Event.GROUP_ACTIVE) {
				viewHolder.groupTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.green_dot), null, null, null);
				viewHolder.timeString.setText("Event ends in: "
						+ DateUtils.getTimeDifference(DateUtils.getLocalDateString(event.getEndTime()), 2));
			} else {
				viewHolder.groupTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.yellow_dot), null, null, null);
				viewHolder.timeString.setText("Event starts in: "
						+ DateUtils.getTimeDifference(DateUtils.getLocalDateString(event.getStartTime()), 1));
			}
			// A cancelled status overrides the drawable and text set just above. Cancelled rows get
			// no click listeners set.
			if (event.getStatus() == Event.GROUP_CANCELLED) {
				viewHolder.groupTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.red_dot), null, null, null);
				viewHolder.timeString.setText("Event has been cancelled.");
			} else {
				if (type == 0) {
					viewHolder.edit.setOnClickListener(viewHolder);
					viewHolder.delete.setOnClickListener(viewHolder);
				} else {
					viewHolder.unlink.setOnClickListener(viewHolder);
				}
				viewHolder.otherContainer.setOnClickListener(viewHolder);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		// Type 0 for events owned by the current user, 1 for events they joined
		@Override
		public int getItemViewType(int position) {
			Event event = getItem(position);
			return event.getOwnerUserId().equals(TwistApplication.getInstance().getPrefManager().getUserId()) ? 0 : 1;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The countdown goes with the list it updates.
		if (groupAdapter != null) {
			groupAdapter.tmr.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register in onCreate.
		BusProvider.getInstance().unregister(this);
	}

}
