/*
 * Wraps one private SharedPreferences file: string values read back as an empty string when never
 * set. Each setter writes through apply, which updates the in-memory values at once and saves to
 * disk in the background. The location is kept as three entries written in a single edit. Latitude
 * and longitude are stored as the raw bits of their doubles, because SharedPreferences has no
 * double type.
 */
package com.torletor.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

/**
 * The user's stored state: who is logged in, the push token, the current and installed group and
 * the last known location.
 */
public class PrefManager {
    private static final String PREF_NAME = "elvadex";
    private static final String USER_ID = "userId";
    private static final String USER_NAME = "userName";
    private static final String MOBILE_NO = "mobileNo";
    private static final String GCM_ID = "gcmId";
    private static final String GCM_SENT = "gcmSent";
    private static final String CURRENT_GROUP = "currentGroup";
    private static final String INSTALLED_GROUP = "installedGroup";
    private static final String LAT = "lat";
    private static final String LONG = "long";
    private static final String PROVIDER = "provider";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // An unset key and a key set to "" read the same, so "" is the only sign that no value is
        // stored.
        return pref.getString(key, "");
    }

    private void set(String key, String value) {
        // apply reports no result, so a write that cannot be saved to disk is not signalled to the
        // caller.
        pref.edit().putString(key, value).apply();
    }

    public String getUserId() {
        return get(USER_ID);
    }

    public void setUserId(String userId) {
        set(USER_ID, userId);
    }

    public String getUserName() {
        return get(USER_NAME);
    }

    public void setUserName(String userName) {
        set(USER_NAME, userName);
    }

    public String getMobileNo() {
        return get(MOBILE_NO);
    }

    public void setMobileNo(String mobileNo) {
        set(MOBILE_NO, mobileNo);
    }

    public String getGcmId() {
        return get(GCM_ID);
    }

    public void setGcmId(String gcmId) {
        set(GCM_ID, gcmId);
    }

    public void setIsSentGCmTokenToServer(boolean sent) {
        pref.edit().putBoolean(GCM_SENT, sent).apply();
    }

    public String getCurrentGroup() {
        return get(CURRENT_GROUP);
    }

    public void setCurrentGroup(String groupId) {
        set(CURRENT_GROUP, groupId);
    }

    public String getInstalledGroupId() {
        return get(INSTALLED_GROUP);
    }

    public void setInstalledGroupId(String groupId) {
        set(INSTALLED_GROUP, groupId);
    }

    /**
     * The last stored fix, or null while none is known.
     */
    public Location getLocation() {
        // Only the latitude key is checked; setLocation writes provider, latitude and longitude in
        // one apply, so the three keys are present together.
        if (!pref.contains(LAT)) {
            return null;
        }
        Location location = new Location(pref.getString(PROVIDER, ""));
        // doubleToLongBits and longBitsToDouble round-trip exactly, so 12.97 comes back as the
        // same double and is not rounded through a float.
        location.setLatitude(Double.longBitsToDouble(pref.getLong(LAT, 0)));
        location.setLongitude(Double.longBitsToDouble(pref.getLong(LONG, 0)));
        return location;
    }

    public void setLocation(Location location) {
        pref.edit().putString(PROVIDER, location.getProvider())
                .putLong(LAT, Double.doubleToLongBits(location.getLatitude()))
                .putLong(LONG, Double.doubleToLongBits(location.getLongitude())).apply();
    }
}
