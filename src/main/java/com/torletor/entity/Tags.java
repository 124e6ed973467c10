/*
 * String keys for request and response fields. Several share their values with Event and User
 * constants; for example, GROUP_ID is "groupId", the same as Event.GROUP_ID.
 */
package com.torletor.entity;

public class Tags {
    public static final String USER_ID = "userId";
    public static final String NAME = "name";
    public static final String GROUP_ID = "groupId";
    public static final String DATE = "date";

    public static final String LAT = "lat";
    public static final String LONG = "long";

    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String DEST_LAT = "des_lat";
    public static final String DEST_LONG = "des_long";
    public static final String GCM_ID = "gcmId";
    public static final String GROUP_NAME = "group_name";
}
