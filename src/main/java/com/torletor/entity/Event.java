/*
 * Models a group event that can be built from a server JSON object, rebuilt from stored JSON text,
 * and saved using the SQLite schema declared here. The JSON constructor fills the fields, turning
 * the member array into both raw JSON text (membersString) and a parsed list, and filtering the
 * allow list against the current user's id from the app's preferences. setMembersString and
 * getMembersArrayList both work from that same raw text, so changing members means replacing the
 * text. The status field holds one of the GROUP_* integers.
 */
package com.torletor.entity;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.torletor.utility.DateUtils;
import com.elvadex.TwistApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event implements Serializable {

	/**
	 * Status codes kept in the status field; the push listener sets GROUP_ACTIVE when a group
	 * starts and GROUP_CANCELLED when it is cancelled.
	 */
	public static final int GROUP_WILL_START = 0;
	public static final int GROUP_ACTIVE= 1;
	public static final int GROUP_EXPIRED= 2;
	public static final int GROUP_NOT_EXIST= 3;
	public static final int GROUP_CANCELLED=4;

	public static final String TABLE_NAME = "event";
	/**
	 * Log tag used when an allow-list entry fails to parse.
	 */
	public static final String TAG = "group";
	public static final String TABLE_DROP_STRING = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String GROUP_NAME = "group_name";
	public static final String DEST_LAT = "des_lat";
	public static final String DEST_LONG = "des_long";
	public static final String MAP_ZOOM_LEVEL = "zoom_level";

	public static final String GROUP_ID = "groupId";
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String LIST_OF_MEMBER = "list_of_member";
	public static final String NO_OF_MEMBERS = "number_of_member";
	public static final String OWNER_USER_ID = "owner_userId";
	public static final String STATUS = "status";
	public static final String ALLOW_LIST="allowList";

	/**
	 * Members are stored as JSON array text in list_of_member; there is no column for allowList or
	 * address, and the JSON constructor does not read zoom_level.
	 */
	public static final String TABLE_CREATE_STRING = "CREATE TABLE " + TABLE_NAME + "(" + GROUP_ID
			+ " TEXT PRIMARY KEY," + DEST_LAT + " REAL," + DEST_LONG + " REAL," + MAP_ZOOM_LEVEL + " REAL,"+ START_TIME + " INTEGER,"
			+ END_TIME + " INTEGER," + GROUP_NAME + " TEXT," + LIST_OF_MEMBER + " TEXT,"
			+ NO_OF_MEMBERS + " INTEGER," + OWNER_USER_ID + " TEXT," + STATUS + " INTEGER" + ")";

	private double destLat;
	private double destlong;

	private String groupName;

	private String groupId;
	private long startTime;
	private long endTime;
	private ArrayList<String> allowList=new ArrayList<>();
	private ArrayList<String> listOfMembers = new ArrayList<>();
	private int noOfMembers;
	private int status;

	private String ownerUserId;
	private String address;
	/**
	 * Raw JSON array text of member ids, kept alongside listOfMembers; getListOfMember refreshes
	 * both together.
	 */
	private String membersString;
	private String localDateString;
	private double zoomLevel;

	public Event() {

	}

	/**
	 * Keys are read in order, and parsing stops at the first missing or mistyped one. The
	 * exception is printed, not rethrown, so later fields keep their defaults: a missing end_time
	 * leaves endTime, noOfMembers, status and the owner unset, with both lists empty. zoomLevel
	 * stays 0 because it is never read here.
	 */
	public Event(JSONObject jsonObject) {
		try {

			destLat = jsonObject.getDouble(DEST_LAT);
			destlong = jsonObject.getDouble(DEST_LONG);
			groupId = jsonObject.getString(GROUP_ID);
			groupName = jsonObject.getString(GROUP_NAME);
			startTime = jsonObject.getLong(START_TIME);
			localDateString = DateUtils.getLocalDateString(startTime);
			endTime = jsonObject.getLong(END_TIME);
			noOfMembers = jsonObject.getInt(NO_OF_MEMBERS);
			status = jsonObject.getInt(STATUS);
			ownerUserId = jsonObject.getString(OWNER_USER_ID);
			getListOfMember(jsonObject.getJSONArray(LIST_OF_MEMBER));
			setAllowList(jsonObject.getJSONArray(ALLOW_LIST));

		} catch (JSONException e) {
			System.out.println("" + e.getMessage());
		}

	}

	/**
	 * Sets state rather than returning it: listOfMembers is replaced by a fresh list and the
	 * array's text is stored, so repeated calls never accumulate entries.
	 */
	private void getListOfMember(JSONArray listOfMemberArray) throws JSONException {
		membersString = listOfMemberArray.toString();
		listOfMembers = new ArrayList<>();
		for (int i = 0; i < listOfMemberArray.length(); i++) {
			listOfMembers.add(listOfMemberArray.getString(i));
		}
	}
	// Entries pair two user ids; for pairs containing this user, keep the other id
	private void setAllowList(JSONArray allowListArray){
		 allowList=new ArrayList<>();
		String myUserId= TwistApplication.getInstance().getPrefManager().getUserId();
		for (int i = 0; i < allowListArray.length(); i++) {
			try {
				// With my id "u1", the entry "u1u7" becomes "u7", and so does "u7u1"; entries that
				// neither start nor end with my id are dropped. A bad entry is logged and skipped
				// without stopping the loop.
				String pairValue=allowListArray.getString(i);
				if(pairValue.startsWith(myUserId)||pairValue.endsWith(myUserId)){
					allowList.add(pairValue.replace(myUserId,""));
				}
			} catch (JSONException e) {
				Log.d(TAG,"Exception in parsing event data "+e.getMessage());
			}

		}
	}

	public ArrayList<String> getAllowList(){
		return allowList;
	}
	@Override
	public String toString() {
		// HashMap does not keep insertion order, so the key order in the output is unspecified;
		// zoomLevel and address are left out.
		HashMap<String, String> fields = new HashMap<>();
		fields.put(GROUP_ID, groupId);
		fields.put(GROUP_NAME, groupName);
		fields.put(START_TIME, "" + startTime);
		fields.put(END_TIME, "" + endTime);
		fields.put(DEST_LAT, "" + destLat);
		fields.put(DEST_LONG, "" + destlong);
		fields.put(STATUS, "" + status);
		fields.put(OWNER_USER_ID, ownerUserId);
		fields.put(NO_OF_MEMBERS, "" + noOfMembers);
		fields.put(LIST_OF_MEMBER, listOfMembers.toString());
		fields.put(ALLOW_LIST, allowList.toString());

		return fields.toString();

	}

	public String getMembersString() {
		return membersString;
	}
	/**
	 * Reparses membersString on every call and returns a new list. On a parse error the trace is
	 * printed and whatever was added before the error is returned. The cast requires every element
	 * to be a JSON string.
	 */
	public ArrayList<String> getMembersArrayList(){
		ArrayList<String> membersArrayList=new ArrayList<>();
		JSONArray jsonArray= null;
		try {
			jsonArray = new JSONArray(membersString);
			for(int i=0;i<jsonArray.length();i++){
                membersArrayList.add((String) jsonArray.get(i));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return membersArrayList;
	}
	/**
	 * Null stores null text but leaves listOfMembers as it was. Non-null text is parsed and
	 * replaces the list; invalid JSON throws to the caller after membersString has already been
	 * overwritten.
	 */
	public void setMembersString(String members) throws JSONException {
		membersString = members;
		if (membersString != null) {
			getListOfMember(new JSONArray(membersString));
		}
	}

	public double getDestLat() {
		return destLat;
	}

	public void setDestLat(double destLat) {
		this.destLat = destLat;
	}

	public double getDestlong() {
		return destlong;
	}

	public void setDestlong(double destlong) {
		this.destlong = destlong;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String title) {
		this.groupName = title;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String id) {
		this.groupId = id;
	}

	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getNoOfMembers() {
		return noOfMembers;
	}

	public void setNoOfMembers(int noOfMembers) {
		this.noOfMembers = noOfMembers;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * Builds a new LatLng on each call from the two coordinate fields.
	 */
	public LatLng getLatLng() {
		return new LatLng(getDestLat(), getDestlong());
	}

	public double getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(double zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
}
