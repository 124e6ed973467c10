/*
 * Turns each location change broadcast into an in-app "check_location" local broadcast whose
 * boolean extra tells listeners whether LocationHelper can currently get a location.
 */
package com.torletor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LocationChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent intentAction = new Intent("check_location");
        intentAction.putExtra("check_location", LocationHelper.canGetLocation(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentAction);
        System.out.println("Location  changed");
    }
}
