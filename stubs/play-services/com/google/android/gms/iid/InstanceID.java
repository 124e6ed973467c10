// Stand-in for the Google Play services class InstanceID that the app's code runs against.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/** One instance for the app; it hands out one random token and keeps it. */
public class InstanceID {
    private static InstanceID instance;
    private String token;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (token == null) {
            token = "stand-in-" + UUID.randomUUID();
        }
        return token;
    }
}
