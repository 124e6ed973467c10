/*
 * Relays each broadcast it receives as a local broadcast with action "network_connection",
 * carrying a boolean extra of the same name from NetworkHelper.isInternetConnected.
 */
package com.torletor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent in = new Intent();
        in.setAction("network_connection");

        in.putExtra("network_connection", NetworkHelper.isInternetConnected(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(in);

        System.out.println("network changed");
    }
}
