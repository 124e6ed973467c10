package com.elvadex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import backend.BackendStub;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * What the host does for the tests: the backend stand-in behind twist.server, a logged-in user,
 * a location fix, and a way to wait for replies that arrive off the main thread.
 */
public final class TestSupport {
    private static BackendStub backend;

    private TestSupport() {
    }

    /** One backend stand-in for the whole run, and twist.server pointed at it. */
    public static synchronized BackendStub backend() throws Exception {
        if (backend == null) {
            backend = BackendStub.start(0);
        }
        System.setProperty("twist.server", backend.url());
        return backend;
    }

    /** Runs the main looper until the condition holds; replies from the stand-in take a moment. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            SystemClock.sleep(20);
        }
        fail("condition not reached in time");
    }

    /** Stores the user as the login and mobile verification would. */
    public static void loggedIn(String userId, String name) {
        TwistApplication.getInstance().getPrefManager().setUserId(userId);
        TwistApplication.getInstance().getPrefManager().setUserName(name);
        TwistApplication.getInstance().getPrefManager().setMobileNo("9876543210");
    }

    /** Grants location, turns the GPS on and gives it a fix, as the device would. */
    public static Location deviceAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    /** Runs the location service that the app started, as the OS would. */
    public static ServiceController<BackgroundLocationService> runLocationService() {
        return Robolectric.buildService(BackgroundLocationService.class,
                new Intent(RuntimeEnvironment.getApplication(), BackgroundLocationService.class)).create().startCommand(0, 1);
    }

    /**
     * Starts the main screen the way the app does for a logged-in user with a location fix, and
     * waits until the home screen shows.
     */
    public static ActivityController<StartActivity> startMain(Intent intent) {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), StartActivity.class));
        controller.setup();
        runLocationService();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG) != null);
        return controller;
    }
}
