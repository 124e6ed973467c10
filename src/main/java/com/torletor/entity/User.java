/*
 * Models a user with an id, name, position, optional mobile number and the ids of groups they
 * belong to, built from server JSON or through setters. The JSON constructor reads the required
 * keys and reads selectedGroupId and mobileNo only when they are present. toString renders the
 * fields as a map for logging. The SQL schema stores a single groupId column, while the object
 * holds a list of ids.
 */
package com.torletor.entity;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	public static final String TABLE_NAME = "user";
	public static final String TABLE_DROP_STRING = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String USER_ID = "userId";
	public static final String MOBILE_NO = "mobileNo";
	public static final String NAME = "name";

	/**
	 * The lat and long columns use the same literal names as the JSON keys read in the
	 * constructor.
	 */
	public static final String TABLE_CREATE_STRING = "CREATE TABLE " + TABLE_NAME + "(" + USER_ID + " TEXT PRIMARY KEY,"
			+ "lat" + " REAL," + "long" + " REAL," + MOBILE_NO + " INTEGER," + NAME + " TEXT," + "groupId" + " TEXT" + ")";

	private String userId;
	private double lat, lng;
	private String mobileNo;
	private ArrayList<String> groupIds = new ArrayList<>();
	private String selectedGroupId;
	private String name;

	public User() {

	}

	/**
	 * A missing userId, name, lat, long or groupIds prints the error and stops parsing there,
	 * leaving later fields at their defaults. groupIds is read last, so when only it is missing
	 * every other field is already set.
	 */
	public User(JSONObject jsonObject) {
		try {
			userId = jsonObject.getString(USER_ID);
			name = jsonObject.getString(NAME);
			lat = jsonObject.getDouble("lat");
			lng = jsonObject.getDouble("long");

			if(jsonObject.has("selectedGroupId")) {
				selectedGroupId = jsonObject.getString("selectedGroupId");
			}
			if(jsonObject.has(MOBILE_NO)){
				mobileNo = jsonObject.getString(MOBILE_NO);
			}
			JSONArray ids = jsonObject.getJSONArray("groupIds");
			for (int i = 0; i < ids.length(); i++) {
				groupIds.add(ids.getString(i));
			}

		} catch (JSONException e) {
			System.out.println("" + e.getMessage());
		}

	}

	@Override
	public String toString() {
		HashMap<String, String> fields = new HashMap<>();
		fields.put(NAME, name);
		fields.put("groupIds", groupIds.toString());
		fields.put(USER_ID, userId);
		fields.put("lat", "" + lat);
		fields.put("long", "" + lng);
		// Null or empty optional values are omitted, so the output lists only what was supplied.
		if(selectedGroupId!=null&&!selectedGroupId.isEmpty()) {
			fields.put("selectedGroupId",selectedGroupId );
		}
		if(getMobileNo()!=null&&!getMobileNo().isEmpty()){
			fields.put(MOBILE_NO,mobileNo);
		}
		return fields.toString();
	}
	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelectedGroupId() {
		return selectedGroupId;
	}

	public void setSelectedGroupId(String selectedGroupId) {
		this.selectedGroupId = selectedGroupId;
	}

	public ArrayList<String> getGroupIds() {
		return groupIds;
	}

	/**
	 * Appends to the existing list instead of replacing it, so calling it twice with the same ids
	 * duplicates them. An entry that fails to read is printed and skipped without stopping the
	 * loop.
	 */
	public void setGroupIds(JSONArray ids) {
		for (int i = 0; i < ids.length(); i++) {
			try {
				groupIds.add(ids.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public LatLng getLatLng() {
		return new LatLng(getLat(), getLng());
	}
}
