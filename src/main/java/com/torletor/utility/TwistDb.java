/*
 * Keeps the app's local SQLite store of events (groups), chat messages and users, and maps rows to
 * and from entity objects. Each public method opens the database with getWritableDatabase and
 * closes it before returning, so no connection is held between calls. All event rows are read
 * through getEvent. The active-status checks also start or stop BackgroundLocationService, so
 * whether that service runs follows the running events. A user's group ids are stored as JSON
 * array text and parsed back when the user is read.
 */
package com.torletor.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.torletor.entity.ChatMessage;
import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.elvadex.BackgroundLocationService;
import com.elvadex.TwistApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TwistDb extends SQLiteOpenHelper
{
	// All Static variables
	
	// Database Version
	public static final int DATABASE_VERSION = 1;

	// Database Name
	public static final String DATABASE_NAME = "Elvadex.db";
	
	private static final String TAG = TwistDb.class.getSimpleName();
	
	public TwistDb(Context context)
	{
		// This builds the same name as DATABASE_NAME, "Elvadex.db".
		super(context, "Elvadex" + ".db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Event rows are keyed by groupId, and list_of_member holds all members as one text value;
		// the queries below compare status with 1, 0 and Event.GROUP_ACTIVE.
		String CREATE_EVENT_TABLE = "CREATE TABLE " + "event" + "("
				+ "groupId TEXT PRIMARY KEY,des_lat REAL,des_long REAL,zoom_level REAL,start_time INTEGER,end_time INTEGER,group_name TEXT,list_of_member TEXT,number_of_member INTEGER,owner_userId TEXT,status INTEGER" + ")";
		
		// Chat has no primary key, so identical messages can be stored more than once, and rows
		// are found only by groupId.
		String CREATE_CHAT_TABLE = "CREATE TABLE " + "chat" + "("
				+ "groupId TEXT,message TEXT,name TEXT,userId TEXT,senderName TEXT" + ")";
		
		// User rows are keyed by userId so that addUser can replace them, and the groupId column
		// holds JSON array text rather than a single id.
		String CREATE_USER_TABLE = "CREATE TABLE " + "user" + "("
				+ "userId TEXT PRIMARY KEY,lat REAL,long REAL,mobileNo INTEGER,name TEXT,groupId TEXT" + ")";
		
		db.execSQL(CREATE_EVENT_TABLE);
		db.execSQL(CREATE_CHAT_TABLE);
		db.execSQL(CREATE_USER_TABLE);
	}

	/**
	 * Any version change drops all three tables and recreates them empty, so stored events, chats
	 * and users are lost; onDowngrade routes here too.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS event");
		db.execSQL("DROP TABLE IF EXISTS chat");
		db.execSQL("DROP TABLE IF EXISTS user");
		// Create tables again
		onCreate(db);

	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		onUpgrade(db, oldVersion, newVersion);
	}
	
	/**
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	public void addUser(User user)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("userId", user.getUserId());
		values.put("name", user.getName());
		values.put("mobileNo", user.getMobileNo());
		values.put("lat", user.getLat());
		values.put("long", user.getLng());
		// Group ids are stored as the JSON array's text form, which getUser and getAllUser parse
		// back.
		values.put("groupId", user.getGroupIds().toString());
		// Inserting Row
		int	currentVal = (int) db.insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);	
		// Because of CONFLICT_REPLACE, a row with the same userId is deleted and replaced; the
		// result is the new rowid, or -1 on failure, and it is cast to int only for logging.
		if (currentVal == -1) {
            Log.d(TAG, "row not inserted");
        } else {
            Log.d(TAG, "User entered user id = " + currentVal + " user ");
        }
		db.close(); // Closing database connection
	}

	/**
	 * Returns null when no row has this id; the primary key means at most one row can match.
	 */
	public User getUser(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		User user = null;
		Cursor cursor = db.rawQuery("SELECT * from user where userId=?", new String[]{String.valueOf(id)});
		if (cursor.moveToFirst()) {
			
			user = new User();
			user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
			try {
				// If the stored text isn't valid JSON, the error is only printed and setGroupIds
				// is skipped for this user.
				user.setGroupIds(new JSONArray(cursor.getString(cursor.getColumnIndex("groupId"))));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			user.setName(cursor.getString(cursor.getColumnIndex("name")));
			user.setMobileNo(cursor.getString(cursor.getColumnIndex("mobileNo")));
			user.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			user.setLng(cursor.getDouble(cursor.getColumnIndex("long")));
		}

		cursor.close();

		db.close();
		return user;
	} 
	
	/**
	 * Builds one OR query with a placeholder per id; an empty list skips the query and returns an
	 * empty list. Ids missing from the table are simply absent, and the result order comes from
	 * SQLite, not from the input.
	 */
	public ArrayList<User> getAllUser(ArrayList<String> userIds)
	{
		ArrayList<User> users = new ArrayList<User>();
		SQLiteDatabase db = this.getWritableDatabase();
		if(userIds.size()>0){
			StringBuffer buffer = new StringBuffer("SELECT * from user where ");
			String[] args = new String[userIds.size()];
			for(int i=0;i<userIds.size();i++){
				buffer.append("userId=? or ");
				args[i] = String.valueOf(userIds.get(i));
			}
			// Cuts the trailing " or " (4 characters), so two ids give "SELECT * from user where
			// userId=? or userId=?".
			String query = buffer.toString().substring(0,buffer.toString().length()-4);
			Cursor cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				do{
					User user = new User();
					user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
					try {
						user.setGroupIds(new JSONArray(cursor.getString(cursor.getColumnIndex("groupId"))));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					user.setName(cursor.getString(cursor.getColumnIndex("name")));
					user.setMobileNo(cursor.getString(cursor.getColumnIndex("mobileNo")));
					user.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
					user.setLng(cursor.getDouble(cursor.getColumnIndex("long")));
					
					users.add(user);
				}while (cursor.moveToNext());
			}
	
			cursor.close();
	
		}
		db.close();
		return users;
	}
	

	/**
	 * Returns the number of rows deleted, which is 0 when the id is unknown.
	 */
	public int removeUser(String userId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int currentVal = db.delete("user", "userId=?", new String[]{String.valueOf(userId)});
		db.close();
		return currentVal;
	}
	
	public void userAddedToGroup(String userId,String groupId){
		
	}

	/**
	 * This is a plain insert: if a row with this groupId already exists, SQLite rejects the new
	 * row and insert returns -1 without throwing, so the stored event stays unchanged; updateGroup
	 * is the way to change it.
	 */
	public void addGroup(Event event)
	{
		Log.d(TAG, "Add Group "+event.toString());
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("groupId", event.getGroupId()); // event id
		values.put("des_lat", event.getDestLat()); // destination latitude
		values.put("des_long", event.getDestlong());
		values.put("start_time", event.getStartTime());
		values.put("end_time", event.getEndTime());
		values.put("group_name", event.getGroupName());
		values.put("zoom_level", event.getZoomLevel());
		values.put("list_of_member", event.getMembersString());
		values.put("number_of_member", event.getNoOfMembers());
		values.put("owner_userId", event.getOwnerUserId());
		values.put("status", event.getStatus());
		// Inserting Row
		db.insert("event", null, values);
		db.close(); // Closing database connection
	}
	
	/**
	 * Returns null when no event has this groupId; otherwise getEvent maps the single row.
	 */
	public Event getGroup(String id) throws JSONException
	{
		SQLiteDatabase db = this.getWritableDatabase();

		Event event = null;
		Cursor cursor = db.rawQuery("SELECT * from event where groupId=?", new String[]{String.valueOf(id)});
		if (cursor.moveToFirst()) 
			event = getEvent(cursor);
		cursor.close();

		db.close();
		return event;
	}
	
	/**
	 * Returns every event with the latest start_time first, each mapped by getEvent.
	 */
	public ArrayList<Event> getAllGroups() throws JSONException
	{
		ArrayList<Event> events = new ArrayList<Event>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from event  ORDER BY start_time DESC", null);
		if (cursor.moveToFirst()) {
			do {
				Event event = getEvent(cursor);
				events.add(event);
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		db.close();
		return events;
	}
	
	
	//Running event on the top
	public ArrayList<Event> showAllGroups() throws JSONException
	{
		// Two queries fill one list: status 1 events come first, then status 0 events, each sorted
		// by start_time descending. Events with any other status are left out.
		ArrayList<Event> events = new ArrayList<Event>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from event  where status = 1 ORDER BY start_time DESC ", null);
		if (cursor.moveToFirst()) {
			do {
				Event event = getEvent(cursor);
				events.add(event);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		cursor = db.rawQuery("SELECT * from event  where status = 0 ORDER BY start_time DESC ", null);
		if (cursor.moveToFirst()) {
			do {
				Event event = getEvent(cursor);
				events.add(event);
			} while (cursor.moveToNext());
		} 
		cursor.close();
		db.close();
		return events;
	}
	
	
	/**
	 * Overwrites every column of the row whose groupId matches and returns the count changed; 0
	 * means no such event, and in that case nothing is inserted.
	 */
	public int updateGroup(Event event)
	{
		Log.d(TAG, "Update Event "+event.toString());
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("groupId", event.getGroupId()); // event id
		values.put("des_lat", event.getDestLat()); // destination latitude
		values.put("des_long", event.getDestlong());
		values.put("start_time", event.getStartTime());
		values.put("end_time", event.getEndTime());
		values.put("group_name", event.getGroupName());
		values.put("list_of_member", event.getMembersString());
		values.put("number_of_member", event.getNoOfMembers());
		values.put("owner_userId", event.getOwnerUserId());
		values.put("status", event.getStatus());
		values.put("zoom_level", event.getZoomLevel());
		// updating row
		int rowsUpdated = db.update("event", values, "groupId=?", new String[]{event.getGroupId()});
		db.close();
		return rowsUpdated;
	}
	
	/**
	 * Returns -1 when delete throws, because the exception is swallowed; the finally block closes
	 * the database in every case.
	 */
	public int deleteGroup(String groupId)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		int rowsDeleted = -1;
		try{
			rowsDeleted = db.delete("event", "groupId=?", new String[]{String.valueOf(groupId)});
		} catch(Exception ex){
			
		} finally{
			db.close();
		}
		return rowsDeleted;
	}
	
	/**
	 * Besides returning whether any event has status Event.GROUP_ACTIVE, this starts
	 * BackgroundLocationService when such an event exists. When none does, it stops the service
	 * and sets the current group preference to an empty string.
	 */
	public boolean checkIsAnyGroupRunning(Context context)
	{
		
		SQLiteDatabase db = this.getWritableDatabase();
		boolean currentState = false;
		Cursor cursor = db.rawQuery("SELECT * from event where status=" + Event.GROUP_ACTIVE,null);	
		currentState = cursor.moveToFirst();
		if(currentState)
			context.startService(new Intent(context, BackgroundLocationService.class));
		else{
			context.stopService(new Intent(context,BackgroundLocationService.class));
			TwistApplication.getInstance().getPrefManager().setCurrentGroup("");
		}
		cursor.close();
		db.close();
		return currentState;
	}

	/**
	 * Maps the first active row the query returns; with several active events, the query doesn't
	 * fix which one comes first. It starts BackgroundLocationService when a row is found but,
	 * unlike checkIsAnyGroupRunning, doesn't stop the service when none is.
	 */
	public Event getRunning(Context context) throws JSONException
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT * from event where status=" + Event.GROUP_ACTIVE, null);
		Event event = null;
		if (cursor.moveToFirst()) {
			 
			context.startService(new Intent(context, BackgroundLocationService.class));
			event = getEvent(cursor);
		 }

		cursor.close();
		db.close();
		return event;

	}
	
	
	/**
	 * Reads the row the cursor is already on and never moves the cursor, so callers must call
	 * moveToFirst or moveToNext first and close the cursor themselves.
	 */
	public Event getEvent(Cursor cursor) throws JSONException{
		Event event = new Event();
		event.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
		event.setGroupName(cursor.getString(cursor.getColumnIndex("group_name")));
		event.setDestLat(cursor.getDouble(cursor.getColumnIndex("des_lat")));
		event.setDestlong(cursor.getDouble(cursor.getColumnIndex("des_long")));
		event.setStartTime(cursor.getLong(cursor.getColumnIndex("start_time")));
		event.setEndTime(cursor.getLong(cursor.getColumnIndex("end_time")));
		event.setMembersString(cursor.getString(cursor.getColumnIndex("list_of_member")));
		event.setNoOfMembers(cursor.getInt(cursor.getColumnIndex("number_of_member")));
		event.setOwnerUserId(cursor.getString(cursor.getColumnIndex("owner_userId")));
		event.setStatus(cursor.getInt(cursor.getColumnIndex("status"))); 
		event.setZoomLevel(cursor.getDouble(cursor.getColumnIndex("zoom_level")));
		return event;
	}
	
	/**
	 * Returns the group's messages in whatever order SQLite yields, since there is no ORDER BY;
	 * groupId is copied from the argument rather than read from the row.
	 */
	public ArrayList<ChatMessage> getChatMessage(String groupId){
		ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * from chat  where groupId = ?", new String[]{String.valueOf(groupId)});
		if (cursor.moveToFirst()) {
			do {
				ChatMessage chat = new ChatMessage();
				chat.setGroupId(groupId);
				chat.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
				chat.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				chat.setSenderName(cursor.getString(cursor.getColumnIndex("senderName")));
				// A message is marked left when its userId differs from the stored current user
				// id, so a message with a null userId also goes on the left.
				chat.setLeft(!TwistApplication.getInstance().getPrefManager().getUserId().equals(chat.getUserId()));
				chatMessages.add(chat);
			} while (cursor.moveToNext());
		} 
		
		cursor.close();
		db.close();
		return chatMessages;
	}
	
	/**
	 * The sender name is written to both name and senderName, but getChatMessage reads only
	 * senderName.
	 */
	public void addChat(ChatMessage chat){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("groupId", chat.getGroupId()); // event id
		values.put("name", chat.getSenderName());
		values.put("userId", chat.getUserId());
		values.put("senderName", chat.getSenderName());
		values.put("message", chat.getMessage());
		db.insert("chat", null, values);
		db.close();
	}
	
}
