/*
 * A fragment, kept across activity recreation, listens for the network_connection local broadcast
 * only between onResume and onPause and shows a long toast when the extra reports no connection;
 * broadcasts sent while the activity is paused are missed. isInternetConnected is a static check
 * that needs no instance.
 */
package com.torletor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

/**
 * Headless fragment that, while its activity is resumed, tells the user when the connection is
 * lost (the "network_connection" broadcast of NetworkChangedReceiver).
 */
public class NetworkHelper extends Fragment {

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to true and counts as connected, so nothing is shown.
            if (!intent.getBooleanExtra("network_connection", true)) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
            }
        }
    };

    public static NetworkHelper newInstance() {
        return new NetworkHelper();
    }

    public static boolean isInternetConnected(Context context) {
        return ConnectionDetector.isConnectedToInernet(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so recreation keeps this instance rather than building a new one.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(networkReceiver, new IntentFilter("network_connection"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(networkReceiver);
    }
}
