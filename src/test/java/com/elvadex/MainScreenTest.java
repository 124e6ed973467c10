/*
 * Checks StartActivity as a logged-in user under Robolectric: the location flow, the side menu
 * with its pages and quit dialog, and choosing a destination on the home map. The start helper
 * calls TestSupport.backend, loggedIn and deviceAt and then launches the main intent. The
 * permission and no-fix tests build the activity by hand so they control the permission and the
 * location fixes. Small helpers read the content container, text views and the GoogleMap inside
 * HomeFragment's map fragment. Each test pauses, stops and destroys its own controller at the end.
 */
package com.elvadex;

import static com.elvadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.MapUtils;
import com.torletor.utility.WebFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, its side menu and the destination choice, as StartActivity runs them for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Used to grant permissions, look up LocationManager and send local broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<StartActivity> start(String userId, String name) throws Exception {
        // Called for its effect before login; the returned value is not used.
        TestSupport.backend();
        TestSupport.loggedIn(userId, name);
        TestSupport.deviceAt(12.97, 77.59);
        return TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
    }

    private static Fragment top(ActivityController<StartActivity> c) {
        return c.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(HomeFragment home) {
        // getMapAsync delivers the map through a callback, so a one-element array carries it out
        // of the lambda and waitFor holds until it is set.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void grantedLocationShowsHomeAtTheFixWithItsCoordinates() throws Exception {
        ActivityController<StartActivity> c = start("U501", "Asha");
        // A start with location granted must also start BackgroundLocationService.
        assertTrue(TestSupport.serviceStarted(BackgroundLocationService.class));
        HomeFragment home = (HomeFragment) top(c);
        // The address line shows latitude and longitude joined by " , ", here "12.97 , 77.59".
        waitFor(() -> text(home.getView(), R.id.addressString).equals("12.97 , 77.59"));
        assertEquals(new LatLng(12.97, 77.59), map(home).getCameraPosition().target);
        c.pause().stop().destroy();
    }

    @Test
    public void noFixGivesRetryDialogAndRetryFetchesAgain() throws Exception {
        TestSupport.loggedIn("U502", "Asha");
        // Permission is granted and GPS enabled, but no location is fed yet, so the fetch has
        // nothing to report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The location service is run before checking that the fetching dialog is up.
        TestSupport.runLocationService();
        assertTrue(c.get().locationFetchingDialog.isShowing());
        // The dialog is still showing after 29 seconds, and the retry alert appears once the 30th
        // second passes. This pins the timeout between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(c.get().locationFetchingDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to fetch Location", ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
        // Retry must bring the fetching dialog back for another attempt.
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.get().locationFetchingDialog.isShowing());
        // A fresh GPS fix stamped with the current time. Simulating it must bring the home screen
        // in.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        waitFor(() -> top(c) instanceof HomeFragment);
        c.pause().stop().destroy();
    }

    @Test
    public void deniedPermissionClosesTheScreen() {
        TestSupport.loggedIn("U503", "Asha");
        // No permission is granted here, so building the activity requests fine location.
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Denying the request must finish the activity.
        c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    @Test
    public void sideMenuRowsPagesAndQuit() throws Exception {
        ActivityController<StartActivity> c = start("U504", "Asha");
        // The number of timer threads before the menu is used, the baseline for the later check
        // that the event list's countdowns stopped.
        long timers = timerThreads();
        ListView menu = (ListView) c.get().findViewById(R.id.profileItemList);
        // With a user name set there are six rows, and the first greets the user by name.
        assertEquals(6, menu.getAdapter().getCount());
        assertEquals("Hi, Asha", text(menu.getAdapter().getView(0, null, menu), R.id.profileSectionName));
        TwistApplication.getInstance().getPrefManager().setUserName("");
        // With the name cleared, tapping the profile icon rebuilds the menu with five rows and no
        // greeting row.
        c.get().findViewById(R.id.profileIcon).performClick();
        waitFor(() -> menu.getAdapter().getCount() == 5);
        // the five rows in menu order, clicked from My Events so that Create Event has a screen to leave
        List<String> rows = Arrays.asList("Create Event", "My Events", "About us", "Privacy Policy", "Contact Us");
        // The order 1, 0, 2, 3, 4 opens My Events first, then Create Event, then the three pages.
        for (int position : new int[]{1, 0, 2, 3, 4}) {
            String row = rows.get(position);
            View view = menu.getAdapter().getView(position, null, menu);
            assertEquals(row, text(view, R.id.profileSectionName));
            menu.performItemClick(view, position, position);
            shadowOf(Looper.getMainLooper()).idle();
            Fragment screen = top(c);
            if (row.equals("My Events")) {
                assertTrue(screen instanceof EventList);
                // A "notifications" local broadcast is sent while EventList is in front.
                LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("notifications"));
            } else if (row.equals("Create Event")) {
                assertTrue(screen instanceof HomeFragment);
            } else {
                assertTrue(screen instanceof WebFragment);
                assertEquals(row, text(c.get().getWindow().getDecorView(), R.id.currentContentTitle));
                String url = shadowOf((WebView) screen.getView().findViewById(R.id.webView)).getLastLoadedUrl();
                assertEquals("file:///android_asset/" + row.toLowerCase(Locale.US).replace(' ', '_') + ".html", url);
                // Opening the asset fails the test if that file is not in the app's assets.
                c.get().getAssets().open(url.substring("file:///android_asset/".length())).close();
            }
        }
        // turning the phone keeps the page
        c.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/contact_us.html",
                shadowOf((WebView) top(c).getView().findViewById(R.id.webView)).getLastLoadedUrl());
        // Back is pressed until one back stack entry is left, and that entry must be home.
        while (c.get().getSupportFragmentManager().getBackStackEntryCount() > 1) {
            c.get().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(top(c) instanceof HomeFragment);
        waitFor(() -> timerThreads() <= timers); // the list's countdowns stopped with it
        // Back on home asks before quitting instead of finishing at once.
        c.get().onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        assertFalse(c.get().isFinishing());
        quit.findViewById(R.id.yes).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
    }

    private static long timerThreads() {
        // Counts threads whose names start with "Timer-", the default naming of java.util.Timer
        // threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event at the given view coordinates with no modifier state, recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Waits for the route to dest, then checks it, the DEST marker and the address line against the stand-in. */
    private static void assertRouteShown(HomeFragment home, GoogleMap map, LatLng dest, String address) {
        // Waits until the first polyline ends within 1e-5 degrees of the destination.
        waitFor(() -> !map.getPolylines().isEmpty() && near(last(map.getPolylines().get(0).getPoints()), dest));
        // The expected distance and ETA come from MapUtils for the fixed origin 12.97, 77.59 and
        // the same destination.
        DistancePathETA expected = MapUtils.getMapPathDistanceEta(new LatLng(12.97, 77.59), dest, null);
        // Marker 0 is the user's "You" marker and marker 1 the destination, as the assertions
        // below expect.
        Marker marker = map.getMarkers().get(1);
        assertEquals("DEST", marker.getSnippet());
        assertTrue(near(marker.getPosition(), dest));
        assertEquals("Venue Distance : " + expected.getDistance() + " ETA : " + expected.getDuration(), marker.getTitle());
        // The info window shown is the destination's, with distance and ETA on separate lines.
        assertEquals(expected.getDistance() + " away", text(map.getShownInfoWindow(), R.id.distanceText));
        assertEquals("ETA : " + expected.getDuration(), text(map.getShownInfoWindow(), R.id.etaText));
        assertEquals("You", map.getMarkers().get(0).getTitle());
        assertEquals(address, text(home.getView(), R.id.addressString));
    }

    private static LatLng last(List<LatLng> points) {
        return points.get(points.size() - 1);
    }

    private static boolean near(LatLng a, LatLng b) {
        // A tolerance of 1e-5 degrees per axis, about a metre of latitude, absorbs rounding
        // between the camera target and the route end.
        return Math.abs(a.latitude - b.latitude) < 1e-5 && Math.abs(a.longitude - b.longitude) < 1e-5;
    }

    @Test
    public void dragOrPlaceSearchSetsDestinationAndRoute() throws Exception {
        ActivityController<StartActivity> c = start("U505", "Asha");
        HomeFragment home = (HomeFragment) top(c);
        GoogleMap map = map(home);
        // A drag from (100,100) down and right to (200,300) on the touch overlay pans the map. The
        // new camera target must lie north and west of the fix.
        touch(home.mTouchView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(home.mTouchView, MotionEvent.ACTION_MOVE, 150, 160);
        touch(home.mTouchView, MotionEvent.ACTION_MOVE, 200, 300);
        touch(home.mTouchView, MotionEvent.ACTION_UP, 200, 300);
        LatLng dragged = map.getCameraPosition().target;
        assertTrue(dragged.latitude > 12.97 && dragged.longitude < 77.59);
        // After a drag, the address line shows the target's raw coordinates.
        assertRouteShown(home, map, dragged, dragged.latitude + " , " + dragged.longitude);

        home.getView().findViewById(R.id.placeLayout).performClick();
        // Tapping the place field starts the place picker and expects a result.
        Intent picker = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.PICK_PLACE, picker.getAction());
        // The result carries latitude, longitude and address extras. The home screen must route to
        // 12.99, 77.62 and show "Hebbal Lake".
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 12.99).putExtra("longitude", 77.62).putExtra("address", "Hebbal Lake"));
        assertRouteShown(home, map, new LatLng(12.99, 77.62), "Hebbal Lake");
        c.pause().stop().destroy();
    }
}
