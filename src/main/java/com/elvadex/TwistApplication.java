/*
 * Application singleton. onCreate stores the instance for getInstance, caches the display metrics
 * and starts RegisterIntentService while no GCM id is saved. The PrefManager and the Volley
 * RequestQueue are both created lazily and reused for the life of the process.
 */
package com.elvadex;

import android.app.Application;
import android.content.Intent;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.torletor.gcm.RegisterIntentService;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.PrefManager;

/**
 * Holds the app-wide preferences and the one Volley queue; starts push registration while no GCM
 * id is stored.
 */
public class TwistApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null before the application has been created.
     */
    private static TwistApplication mInstance;
    public static DisplayMetrics displayMetrics;
    private PrefManager prefManager;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        displayMetrics = getResources().getDisplayMetrics();
        // Registration is retried on every process start until a GCM id is saved.
        if (getPrefManager().getGcmId().isEmpty()) {
            startService(new Intent(this, RegisterIntentService.class));
        }
    }

    public static synchronized TwistApplication getInstance() {
        return mInstance;
    }

    public PrefManager getPrefManager() {
        // Created on first use and then shared, so all callers see the same preferences object.
        if (prefManager == null) {
            prefManager = new PrefManager(this);
        }
        return prefManager;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Every request URL is passed through HttpUtility.serverUrl before it is sent, so
            // requests can carry relative paths.
            requestQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return HttpUtility.serverUrl(originalUrl);
                }
            }));
        }
        return requestQueue;
    }
}
