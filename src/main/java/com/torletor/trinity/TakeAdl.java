/*
 * Receives a broadcast and, when its intent carries a "groupId" extra, writes that value to the
 * debug log under this class's name; nothing else happens.
 */
package com.torletor.trinity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TakeAdl extends BroadcastReceiver {

    public static final String TAG = TakeAdl.class.getSimpleName();

    public TakeAdl() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("groupId"))
        Log.d(TAG, intent.getStringExtra("groupId"));

    }
}
