/*
 * Turns in-app notification events into screen changes while the fragment is resumed. A local
 * receiver listens for NOTIFICATION_CLICK, reads the "TAG" extra and dispatches to a handler. Most
 * handlers load the group named by "groupId" from TwistDb and reopen it through
 * StartActivity.startGroup. Stop and cancel events push an EventList fragment instead. The
 * receiver is created once in onCreate, kept via setRetainInstance, and bound to the attached
 * activity in onResume and onPause.
 */
package com.torletor.utility;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.torletor.entity.Event;
import com.elvadex.EventList;
import com.elvadex.R;
import com.elvadex.StartActivity;
import com.elvadex.TwistApplication;

import org.json.JSONException;

public class NotificationClick extends Fragment {

	/**
	 * Fragment Tag
	 */
	public static final String TAG = NotificationClick.class.getSimpleName();

	/**
	 * Activity Broadcast Tags
	 */
	public final static String NOTIFICATION_CLICK = "notification_click";

	/**
	 * Activity
	 */

	private Activity mActivity;

	/**
	 * Registered with LocalBroadcastManager only between onResume and onPause, so events sent
	 * while the fragment is paused are not handled.
	 */
	private BroadcastReceiver notificationClickReceiver;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationClickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "NOTIFICATION REceived");
				handleNotifications(context,intent);

			}
		};

		setRetainInstance(true);
	}

	private void handleNotifications(Context context, Intent intent) {
		String tag = intent.getStringExtra("TAG");
		// A String switch compares with equals; tags not listed here pass through with no action.
		switch(tag){
			case "group_start":
				startGroup(intent.getStringExtra("groupId"));
				break;
			case "group_stop":
				stopGroup();
				break;
			case "user_joined_group":
				userJoinedGroup(intent.getExtras());
				break;
			case "user_removed_group":
				userRemovedGroup(intent.getExtras());
				break;
			case "user_edited_group":
				userEditedGroup(intent.getExtras());
				break;
			case "user_cancelled_group":
				userCancelledGroup(intent.getExtras());
				break;
			case "chat_received":
				chatReceived(intent.getExtras());
				break;
		}
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so onResume and onPause can reach LocalBroadcastManager with the attached activity
		// as context.
		this.mActivity = activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(mActivity).
				registerReceiver(notificationClickReceiver,
						new IntentFilter(NOTIFICATION_CLICK));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(mActivity).
				unregisterReceiver(notificationClickReceiver);
	}

	public static NotificationClick newInstance() {
		return new NotificationClick();
	}

	/**
	 * Marks the stored group active and saves it, then lets TwistDb re-check running groups. It
	 * records the group as current in preferences and opens it; the host must be a StartActivity.
	 */
	private void startGroup(String groupId) {
		TwistDb db = new TwistDb(getActivity());
		try {
			Event event = db.getGroup(groupId);
			// When TwistDb returns null, nothing is changed and no screen opens.
			if(event!=null){
				event.setStatus(Event.GROUP_ACTIVE);
				db.updateGroup(event);
				db.checkIsAnyGroupRunning(getActivity());
				TwistApplication.getInstance().getPrefManager().setCurrentGroup(event.getGroupId());
				((StartActivity)getActivity()).startGroup(event,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds EventList on top of the content container and onto the back stack;
	 * commitAllowingStateLoss lets the commit go through even after the activity has saved its
	 * state.
	 */
	private void stopGroup() {
		EventList eventList = new EventList();
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer,eventList).addToBackStack(null).commitAllowingStateLoss();
	}

	/**
	 * Reopens the stored group with the false flag, the same path that the edit, removal and chat
	 * handlers take.
	 */
	public void userJoinedGroup(Bundle extras) {
		Log.d(TAG,"User Joined Group called ");
		TwistDb db = new TwistDb(getActivity());
		try {
			Event event = db.getGroup(extras.getString("groupId"));
			if(event!=null){
				((StartActivity)getActivity()).startGroup(event,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void userRemovedGroup(Bundle extras) {
		TwistDb db = new TwistDb(getActivity());
		try {
			Event event = db.getGroup(extras.getString("groupId"));
			if(event!=null){
				((StartActivity)getActivity()).startGroup(event,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void userEditedGroup(Bundle extras) {
		TwistDb db = new TwistDb(getActivity());
		try {
			Event event = db.getGroup(extras.getString("groupId"));
			if(event!=null){
				((StartActivity)getActivity()).startGroup(event,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores the extras and runs the same EventList transaction as stopGroup.
	 */
	private void userCancelledGroup(Bundle extras) {
		EventList eventList = new EventList();
		getActivity().getSupportFragmentManager().beginTransaction().add(R.id.contentContainer,eventList).addToBackStack(null).commitAllowingStateLoss();
	}

	private void chatReceived(Bundle extras) {
		// Logs every extra before reopening the group the same way as the membership handlers.
		Log.d(TAG,"chat received "+extras.toString());
		TwistDb db = new TwistDb(getActivity());
		try {
			Event event = db.getGroup(extras.getString("groupId"));
			if(event!=null){
				((StartActivity)getActivity()).startGroup(event,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
