/*
 * Handles an install broadcast by taking a group id from the "referrer" extra and saving it in the
 * app's preference manager. The referrer is split on "=" and only the second piece is kept, so
 * "g=42" stores "42" and "a=b=c" stores "b"; without an "=" nothing is saved.
 */
package com.torletor.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvadex.TwistApplication;

public class InstallReceiver extends BroadcastReceiver {

    public static final String TAG = InstallReceiver.class.getSimpleName();

    public InstallReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras is used without a null check, so the intent must carry extras.
        Log.d(TAG, "App has been installed with " + intent.getExtras().toString());

        String extras = intent.getExtras().getString("referrer");
        if (extras != null && extras.length() > 0) {
            String[] data = extras.split("=");
            if (data.length > 1) {
                String groupId = data[1];
                Log.d(TAG, "group id = " + groupId);
                TwistApplication.getInstance().getPrefManager().setInstalledGroupId(groupId);
            }

        }
    }
}
