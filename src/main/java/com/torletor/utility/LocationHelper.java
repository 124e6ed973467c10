/*
 * A headless fragment, kept across activity recreation, listens for the check_location local
 * broadcast only between onResume and onPause. It shows one settings prompt when the broadcast's
 * extra reports location off. canGetLocation is a separate static check that needs no fragment
 * instance. The prompt's Settings button opens the system location settings screen, and Cancel
 * only closes the prompt.
 */
package com.torletor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

/**
 * Headless fragment that, while its activity is resumed, asks the user to turn location on when
 * it is switched off (the "check_location" broadcast of LocationChangeReceiver).
 */
public class LocationHelper extends Fragment {

    private AlertDialog alertDialog;

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra defaults to true, so a broadcast without it counts as location on and
            // shows nothing.
            if (!intent.getBooleanExtra("check_location", true)) {
                showSettingsAlert();
            }
        }
    };

    public static LocationHelper newInstance() {
        return new LocationHelper();
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public static boolean canGetLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; only both off gives false.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its alertDialog field across activity recreation.
        setRetainInstance(true);
    }

    private void showSettingsAlert() {
        // No second dialog while one is showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Location")
                    .setMessage("Location is turned off. Turn it on in settings?")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
            alertDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so a broadcast sent while the activity is paused
        // is missed rather than queued.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(locationReceiver, new IntentFilter("check_location"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(locationReceiver);
    }
}
