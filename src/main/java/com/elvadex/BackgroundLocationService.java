/*
 * Tracks the device location from when the service is started until it is destroyed.
 * onStartCommand checks the fine-location permission and registers this service for GPS and
 * network updates on whichever of the two is enabled. It then replays the newest cached fix
 * through onLocationChanged, which is also the path for every later update. Each fix is saved in
 * PrefManager and posted on the bus. While a current group is stored, each fix is also sent with
 * the user and group ids by an EventDetailTask on the shared executor.
 */
package com.elvadex;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.torletor.entity.Tags;
import com.torletor.net.EventDetailTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.PrefManager;

import java.util.HashMap;

/**
 * Follows the user's location while an event runs: each fix is stored, posted on the bus and,
 * while a current group is set, sent to the backend for that group.
 */
public class BackgroundLocationService extends Service implements LocationListener {
    private static final String TAG = "BackgroundLocationServi";
    /**
     * Passed with MIN_DISTANCE to every update request as the minimum interval (10 000 ms) and
     * minimum distance (10 m) between updates.
     */
    private static final long MIN_TIME = 10 * 1000;
    private static final float MIN_DISTANCE = 10;
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs when it is started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the location permission the requests below throw, so the service stops instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location permission missing");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Kept in a field so onDestroy can unregister from the same manager.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown = null;
        // GPS is asked first and network second; both are registered when both are enabled.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                // Called on the main thread, so every fix is delivered on the main thread.
                locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix by its time, e.g. GPS at t=1000 and network at
                // t=2000 gives the network fix; a null cache entry is skipped.
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
            }
        }
        if (lastKnown != null) {
            // Seeds the stored position and the subscribers at once instead of waiting up to
            // MIN_TIME for the first update.
            onLocationChanged(lastKnown);
        }
        // The system restarts the service after killing it, passing a null intent, which this
        // method never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        PrefManager prefManager = TwistApplication.getInstance().getPrefManager();
        prefManager.setLocation(location);
        BusProvider.getInstance().post(location);
        // An empty current group means no group is active, so the fix is only stored and posted.
        if (!prefManager.getCurrentGroup().isEmpty()) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(Tags.USER_ID, prefManager.getUserId());
            // Concatenating with "" gives the plain decimal form of the double.
            params.put(Tags.LAT, location.getLatitude() + "");
            params.put(Tags.LONG, location.getLongitude() + "");
            params.put(Tags.GROUP_ID, prefManager.getCurrentGroup());
            // Submitted without waiting for the result, so a slow request does not hold up the
            // main thread.
            ThreadUtils.getDefaultExecutorService().submit(new EventDetailTask(params));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // The check covers a service that stopped at the permission check before the manager
            // was ever fetched.
            locationManager.removeUpdates(this);
        }
    }
}
