/*
 * Robolectric tests that drive the app through TestSupport helpers and shadowed Android services.
 * A running event makes BackgroundLocationService send each location fix to the backend until no
 * event runs. Connectivity and location-provider broadcasts raise a toast and a settings dialog on
 * the open screen. MapUtils builds a route from the backend or returns null when it cannot reach
 * it. HttpUtility and ZoomLevel are checked against a geocoder shadow that knows one address. Both
 * unreachable-server cases share withServerUnreachable, which points the twist.server system
 * property at a port with no listener for the length of one body.
 */
package com.elvadex;

import static com.elvadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.torletor.entity.Event;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.MapUtils;
import com.torletor.utility.PrefManager;
import com.torletor.utility.TwistAddress;
import com.torletor.utility.TwistDb;
import com.torletor.utility.ZoomLevel;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Background location, connectivity and location-setting changes, MapUtils against the directions stand-in, map helpers, and a request that gets no reply. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * A fresh test instance is made per test method, so these handles are re-read from the
     * Robolectric application each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Its shadow is used both to feed GPS fixes and to switch providers off.
     */
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);

    /** Runs the body with twist.server pointing at a port where nothing listens. */
    private static void withServerUnreachable(ThrowingRunnable body) throws Throwable {
        // Binding port 0 lets the system pick a free port; closing the socket before use leaves
        // that port with nothing listening, so a connection to it normally fails at once instead
        // of waiting on a reply.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // This is a JVM-wide system property, so every request made while the body runs goes to
        // the closed port.
        System.setProperty("twist.server", "http://127.0.0.1:" + port);
        try {
            body.run();
        } finally {
            // The finally block reruns TestSupport.backend(), the same setup the other tests call
            // first, even when the body throws or an assertion fails.
            TestSupport.backend();
        }
    }

    /**
     * Login and device location are set before the activity is started, so StartActivity is
     * created with both already in place.
     */
    private static ActivityController<StartActivity> startMain(String userId, Intent intent) {
        TestSupport.loggedIn(userId, "Meena");
        TestSupport.deviceAt(12.97, 77.59);
        return TestSupport.startMain(intent);
    }

    /** The member's latitude as the stand-in holds it (tag 17). */
    private static double latitudeOnBackend(String groupId, String userId) {
        try {
            JSONArray members = TestSupport.call("/elvadex.php?tag=17", "groupId", groupId).getJSONArray("data");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("userId").equals(userId)) {
                    return members.getJSONObject(i).getDouble("lat");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return Double.NaN;
    }

    @Test
    public void runningEventSendsEachFixAndServiceStopsWhenNoneRuns() throws Exception {
        TestSupport.backend();
        String userId = TestSupport.user("Ravi");
        // A start offset of -60000 ms puts the start one minute in the past, which is why the next
        // line expects GROUP_ACTIVE.
        Event event = TestSupport.group(userId, "Morning walk", -60000);
        assertEquals(Event.GROUP_ACTIVE, event.getStatus());
        TestSupport.loggedIn(userId, "Ravi");
        PrefManager prefs = TwistApplication.getInstance().getPrefManager();
        prefs.setCurrentGroup(event.getGroupId());
        TwistDb db = new TwistDb(app);
        db.addGroup(event);
        // The check must report the event as running, and the following assertion expects that
        // check to have requested the location service.
        assertTrue(db.checkIsAnyGroupRunning(app));
        assertTrue(TestSupport.serviceStarted(BackgroundLocationService.class));

        // The device is moved before the service runs, so the first latitude expected on the
        // backend is 12.91 rather than the 12.97 set by other tests.
        TestSupport.deviceAt(12.91, 77.51);
        ServiceController<BackgroundLocationService> service = TestSupport.runLocationService();
        waitFor(() -> latitudeOnBackend(event.getGroupId(), userId) == 12.91);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.93);
        fix.setLongitude(77.53);
        fix.setTime(System.currentTimeMillis() + 20000);
        // The simulated fix goes to the listeners the running service registered with the location
        // manager.
        shadowOf(locationManager).simulateLocation(fix);
        // Listener callbacks are queued on the main looper, so it must be idled before the stored
        // location is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12.93, prefs.getLocation().getLatitude(), 0);
        waitFor(() -> latitudeOnBackend(event.getGroupId(), userId) == 12.93);

        // Expiring the only event and saving it is expected to make the running check itself stop
        // the service and clear the current group to an empty string.
        event.setStatus(Event.GROUP_EXPIRED);
        db.updateGroup(event);
        assertFalse(db.checkIsAnyGroupRunning(app));
        assertEquals(BackgroundLocationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", prefs.getCurrentGroup());
        // Destroying the service must unregister its location listener, leaving none behind.
        service.destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void offlineAndLocationOffAreToldOnTheOpenScreen() throws Exception {
        TestSupport.backend();
        ActivityController<StartActivity> c = startMain("U603", new Intent(Intent.ACTION_MAIN));
        // With the default active network, the first broadcast must show no toast; the check
        // against null proves the toast that follows comes only from losing the network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());

        // Both the GPS and network providers are turned off, since the dialog is checked only
        // after both are off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location is turned off. Turn it on in settings?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button must open the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        c.pause().stop().destroy();
    }

    @Test
    public void mapUtilsRouteFromTheStandInAndNullWhenUnreachable() throws Throwable {
        TestSupport.backend();
        LatLng from = new LatLng(12.97, 77.59);
        LatLng to = new LatLng(12.98, 77.60);
        // The third argument is passed as null; the backend reply is expected to give "1.6 km" and
        // "3 mins" for these two points about 0.01 degrees apart.
        DistancePathETA route = MapUtils.getMapPathDistanceEta(from, to, null);
        assertEquals("1.6 km", route.getDistance());
        assertEquals("3 mins", route.getDuration());
        List<LatLng> points = route.getPolylineOptions().getPoints();
        // The route must begin exactly at the origin, while the end is compared per coordinate
        // within 1e-9 instead of by LatLng equality.
        assertEquals(from, points.get(0));
        assertEquals(to.latitude, points.get(points.size() - 1).latitude, 1e-9);
        assertEquals(to.longitude, points.get(points.size() - 1).longitude, 1e-9);
        // With no server listening, MapUtils must return null instead of throwing.
        withServerUnreachable(() -> assertNull(MapUtils.getMapPathDistanceEta(from, to, null)));
    }

    /** A geocoder that knows one single-line address. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        /**
         * Reporting a geocoder as present lets code that checks Geocoder.isPresent() go on to call
         * getFromLocation.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "12 MG Road, Bengaluru");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void singleLineAddressIsKeptAndFarPointsZoomOut() {
        // Both overloads are checked: the Location form returns an object holding the address,
        // while the TwistAddress form writes it into the object passed in.
        assertEquals("12 MG Road, Bengaluru", HttpUtility.getAddress(new Location("gps"), app).getAddress());
        TwistAddress point = new TwistAddress();
        HttpUtility.getAddress(point, app);
        assertEquals("12 MG Road, Bengaluru", point.getAddress());
        // 8000 km apart: the widest view, not the closest
        assertEquals(1f, ZoomLevel.getZoomLevel(8_000_000f), 0f);
    }

    /**
     * The deep link makes the started screen request the server at the closed port; waitFor polls
     * because the toast appears only after that request has failed.
     */
    @Test
    public void requestWithoutReplyShowsItsMessage() throws Throwable {
        withServerUnreachable(() -> {
            ActivityController<StartActivity> c = startMain("U604",
                    new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtility.BASE_LINK_STRING + "G-t-main")));
            waitFor(() -> "Unable to reach the server, please try again".equals(ShadowToast.getTextOfLatestToast()));
            c.pause().stop().destroy();
        });
    }
}
