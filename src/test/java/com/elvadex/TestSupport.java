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

import com.torletor.entity.Event;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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

    /** Posts the form fields (key, value, ...) to the stand-in's path, as another client would; returns its reply. */
    public static JSONObject call(String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(backend().url() + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A user who logged in on the stand-in from another device; returns the user id. */
    public static String user(String name) throws Exception {
        return call("/elvadex.php?tag=16", "name", name, "gcmId", name + System.nanoTime())
                .getJSONObject("data").getJSONObject("user").getString("userId");
    }

    /** An event the owner created on the stand-in, starting startIn ms from now (negative: running). */
    public static Event group(String ownerId, String name, long startIn) throws Exception {
        long start = System.currentTimeMillis() + startIn;
        return new Event(call("/elvadex.php?tag=1", "userId", ownerId, "group_name", name, "start_time", "" + start,
                "end_time", "" + (start + 3600000), "des_lat", "12.99", "des_long", "77.61")
                .getJSONObject("data").getJSONObject("group"));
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

    /** Whether the app asked to start the service; the starts of other services before it are skipped. */
    public static boolean serviceStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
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
