/*
 * Robolectric tests that drive StartActivity through the event flows against the backend that
 * TestSupport starts, checking the screens, the local TwistDb copy and the backend's own copy. The
 * fixture logs Asha in over HTTP, marks her logged in and fixes the device position, and only then
 * starts the activity, so every screen opens as her. The helpers fall into three groups: backend
 * setup and reads through post, local seeding and reads through db, and screen driving through
 * top, click, openList and row. Each screen helper waits on the main looper through
 * TestSupport.waitFor before the next step.
 */
package com.elvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.squareup.otto.Subscribe;
import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.torletor.net.EventDetailResponse;
import com.torletor.utility.BusProvider;
import com.torletor.utility.DateUtils;
import com.torletor.utility.DistancePathETA;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.MapUtils;
import com.torletor.utility.PrefManager;
import com.torletor.utility.TwistDb;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create, my events, edit, cancel, leave, the event screen and its participants. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * One minute in milliseconds; group takes its offsets in minutes, so -1 starts an event a
     * minute ago, already running, and 120 starts one two hours ahead.
     */
    static final long MIN = 60000;
    /**
     * Kept so stop can tear the activity down and tests can call recreate or reach the activity
     * through get.
     */
    ActivityController<StartActivity> c;
    String me;
    TwistDb db;
    PrefManager prefs;

    @Before
    public void start() throws Exception {
        // The backend has to be up before login posts to it.
        TestSupport.backend();
        me = login("Asha");
        TestSupport.loggedIn(me, "Asha");
        TestSupport.deviceAt(12.97, 77.59);
        c = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        db = new TwistDb(RuntimeEnvironment.getApplication());
        prefs = TwistApplication.getInstance().getPrefManager();
    }

    @After
    public void stop() {
        // Runs the lifecycle in order, so the activity's paused and stopped callbacks fire before
        // it is destroyed.
        c.pause().stop().destroy();
    }

    // ---- the backend stand-in and the local copy, as other users and earlier sessions left them

    static JSONObject post(int tag, String... kv) throws Exception {
        HashMap<String, String> p = new HashMap<>();
        // kv alternates key and value: post(2, "userId", "u", "groupId", "g") sends {userId=u,
        // groupId=g}; an odd count throws on kv[i + 1], and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        // The tag goes in the query string; a reply that is not JSON throws out of the test as a
        // JSONException.
        return new JSONObject(HttpUtility.postData("https://backend.example/elvadex.php?tag=" + tag, p));
    }

    static String login(String name) throws Exception {
        return post(16, "name", name).getJSONObject("data").getJSONObject("user").getString("userId");
    }

    /** An hour-long event of the owner on the stand-in, starting so many minutes from now. */
    static Event group(String owner, String name, long startsIn) throws Exception {
        long start = System.currentTimeMillis() + startsIn * MIN;
        // The end is always one hour after the start; the destination 12.99, 77.61 is what the
        // marker and navigate checks expect later.
        return new Event(post(1, "userId", owner, "group_name", name, "start_time", "" + start,
                "end_time", "" + (start + 60 * MIN), "des_lat", "12.99", "des_long", "77.61",
                "lat", "12.96", "long", "77.58").getJSONObject("data").getJSONObject("group"));
    }

    static Event join(String user, Event event) throws Exception {
        // The joining member sits at 12.975, 77.595, which later becomes Kiran's marker position;
        // the returned event is the backend's copy after the join, so it lists the new member.
        return new Event(post(2, "userId", user, "groupId", event.getGroupId(), "lat", "12.975", "long", "77.595")
                .getJSONObject("data").getJSONObject("group"));
    }

    static JSONObject onStandIn(Event event) throws Exception {
        return post(10, "groupId", event.getGroupId()).getJSONObject("data").getJSONObject("group");
    }

    Event store(Event event) {
        // Returns its argument so that a backend call can be seeded locally in one expression, as
        // in store(group(...)).
        db.addGroup(event);
        return event;
    }

    // ---- the screens

    @SuppressWarnings("unchecked")
    <T extends Fragment> T top() {
        TestSupport.waitFor(() -> true);
        // The unchecked cast lets each caller pick the fragment type; a wrong choice fails with a
        // ClassCastException where the result is assigned.
        return (T) c.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    void waitForTop(Class<?> type) {
        TestSupport.waitFor(() -> type.isInstance(top()));
    }

    HomeFragment home() {
        // Found by tag rather than by container, so it can be reached while another screen is on
        // top.
        return (HomeFragment) c.get().getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
    }

    void openList(int rows) {
        click(home(), R.id.groupListButton);
        waitForTop(EventList.class);
        ListView list = top().getView().findViewById(R.id.listView);
        // A ListView's child count covers only the rows laid out on screen, so the expected counts
        // must fit in one screenful.
        TestSupport.waitFor(() -> list.getChildCount() == rows);
    }

    View row(String name) {
        ListView list = top().getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the name plus a space keeps one event's name from matching a longer title
            // that merely starts with it.
            if (text(list.getChildAt(i), R.id.groupTitle).startsWith(name + " ")) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    Event local(Event event) {
        try {
            // Wraps the checked exception so that waitFor lambdas, which cannot throw one, can
            // call this.
            return db.getGroup(event.getGroupId());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Event stored(String name) throws Exception {
        for (Event e : db.getAllGroups()) {
            if (e.getGroupName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    // ---- the flows

    @Test
    public void createFromHomeRefusesNoNameOrStartThenCreatesPickedAndStartNow() throws Exception {
        HomeFragment home = home();
        // Tapping the place row starts the place search for a result; the result handed back below
        // carries the picked point and address.
        home.getView().findViewById(R.id.placeLayout).performClick();
        Intent search = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(PlaceAutocomplete.PICK_PLACE, search.getAction());
        shadowOf(c.get()).receiveResult(search, Activity.RESULT_OK, new Intent()
                .putExtra("latitude", 12.98).putExtra("longitude", 77.6).putExtra("address", "Cubbon Park"));
        TestSupport.waitFor(() -> text(home.getView(), R.id.addressString).equals("Cubbon Park"));
        click(home, R.id.createEvent);
        EventCreateFragment create = top();
        GoogleMap createMap = map(create);
        // The create screen's map gets one route line once the directions reply arrives.
        TestSupport.waitFor(() -> createMap.getPolylines().size() == 1);
        // The name is checked first; the start time is cleared only afterwards, to reach the
        // second message.
        click(create, R.id.createEvent);
        assertEquals("Enter event name.", toast());
        ((EditText) create.getView().findViewById(R.id.groupName)).setText("Picnic");
        TextView startTime = create.getView().findViewById(R.id.startTime);
        startTime.setText("");
        click(create, R.id.createEvent);
        assertEquals("Select event start time.", toast());

        startTime.performClick();
        // Tapping the start field opens the date-time dialog, whose pickers and Set button are
        // found by their ids below.
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 21:05:00.000, with the same second and millisecond values the Set handler
        // writes, so the stored start can be compared to the millisecond.
        at.set(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH), 21, 5, 0);
        at.set(Calendar.MILLISECOND, 0);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH),
                at.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(21);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(5);
        picker.findViewById(R.id.setDateTime).performClick();
        // Day, one-based month and year, then the 12-hour time without padding, so 21:05 shows as
        // 9:5 PM.
        assertEquals(at.get(Calendar.DAY_OF_MONTH) + "-" + (at.get(Calendar.MONTH) + 1) + "-" + at.get(Calendar.YEAR)
                + " 9:5 PM", startTime.getText().toString());
        ((Spinner) create.getView().findViewById(R.id.duration)).setSelection(1);
        click(create, R.id.createEvent);
        waitForTop(HomeFragment.class);

        Event picnic = stored("Picnic");
        assertEquals(at.getTimeInMillis(), picnic.getStartTime());
        // Spinner position 1 gave a one-hour event.
        assertEquals(at.getTimeInMillis() + 60 * MIN, picnic.getEndTime());
        assertEquals(me, picnic.getOwnerUserId());
        assertEquals(0, picnic.getStatus());
        assertEquals("Asha", db.getUser(me).getName());
        assertEquals("Picnic", onStandIn(picnic).getString("group_name"));
        assertEquals("1", text(home.getView(), R.id.activeGroupCounter));
        // After creation, the address row falls back to the device position set in start.
        assertEquals("12.97 , 77.59", text(home.getView(), R.id.addressString));

        // a route that arrives after the create screen was closed is dropped
        synchronized (TestSupport.backend()) { // the stand-in answers once the test lets go
            // The click happens inside the synchronized block, so the route request has already
            // been made when the lock is released.
            click(home, R.id.createEvent);
        }
        // Waits at most 500 × 10 ms, 5 s of real time, and stops as soon as the main looper has a
        // queued message.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10); // the reply is posted to the main thread but does not run yet
        }
        // The create screen is closed before that message runs, which is the case under test; the
        // check below shows that home is on top afterwards.
        c.get().getSupportFragmentManager().popBackStackImmediate();
        TestSupport.waitFor(() -> true);
        assertTrue(top() instanceof HomeFragment);

        // Created with no start time picked, so the event starts now: status 1, a start within a
        // minute and 5 s of now, and a length of 30 minutes.
        click(home, R.id.createEvent);
        create = top();
        ((EditText) create.getView().findViewById(R.id.groupName)).setText("Ride");
        click(create, R.id.createEvent);
        waitForTop(HomeFragment.class);
        Event ride = stored("Ride");
        assertEquals(1, ride.getStatus());
        assertTrue(System.currentTimeMillis() - ride.getStartTime() < MIN + 5000);
        assertEquals(30 * MIN, ride.getEndTime() - ride.getStartTime());
        assertEquals(1, onStandIn(ride).getInt("status"));
        assertEquals("2", text(home.getView(), R.id.activeGroupCounter));
    }

    @Test
    public void myEventsRunningFirstCountdownOwnerAndMemberRowsTapOpens() throws Exception {
        String ravi = login("Ravi");
        // Later starts in two hours, Running started a minute ago, and Joined is Ravi's running
        // event that Asha joined.
        store(group(me, "Later", 120));
        Event running = store(group(me, "Running", -1));
        store(join(me, group(ravi, "Joined", -1)));
        openList(3);
        c.recreate(); // turning the phone keeps the list
        TestSupport.waitFor(() -> ((ListView) top().getView().findViewById(R.id.listView)).getChildCount() == 3);
        ListView list = top().getView().findViewById(R.id.listView);
        // Both running events come before Later, so Later is the last of the three rows.
        assertTrue(text(list.getChildAt(2), R.id.groupTitle).startsWith("Later "));

        View later = row("Later");
        View joined = row("Joined");
        // Owner rows carry edit and delete; member rows carry only unlink.
        assertNotNull(later.findViewById(R.id.edit));
        assertNotNull(later.findViewById(R.id.delete));
        assertNull(later.findViewById(R.id.unlink));
        assertNotNull(joined.findViewById(R.id.unlink));
        assertNull(joined.findViewById(R.id.edit));
        String startsIn = text(later, R.id.timeString);
        String endsIn = text(row("Running"), R.id.timeString);
        // Later, created 120 minutes ahead, shows a countdown of 01:59 and some seconds; Running
        // ends in under an hour, so its countdown starts with 00:.
        assertTrue(startsIn, startsIn.startsWith("Event starts in: 01:"));
        assertTrue(endsIn, endsIn.startsWith("Event ends in: 00:"));
        // Both texts must change, which shows the countdowns keep ticking after the recreate.
        TestSupport.waitFor(() -> !text(later, R.id.timeString).equals(startsIn)
                && !text(row("Running"), R.id.timeString).equals(endsIn));

        // Opening an event also makes it the current group.
        row("Running").findViewById(R.id.otherContainer).performClick();
        waitForTop(EventFragment.class);
        assertEquals(running.getGroupId(), ((EventFragment) top()).event.getGroupId());
        assertEquals(running.getGroupId(), prefs.getCurrentGroup());
    }

    @Test
    public void editOnlyNotStartedFilledFormRefusesEmptyNameStoresReply() throws Exception {
        Event brunch = store(group(me, "Brunch", 120));
        store(group(me, "Jog", -1));
        openList(2);
        // Jog started a minute ago, so its edit is refused with a toast.
        row("Jog").findViewById(R.id.edit).performClick();
        assertEquals("Ongoing event can't be edited.", toast());

        row("Brunch").findViewById(R.id.edit).performClick();
        // Runs the transaction now, so EditEvent is attached before its map is ready.
        c.get().getSupportFragmentManager().executePendingTransactions();
        // a touch before the map is ready goes to the map as it is
        EditEvent early = (EditEvent) c.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        long now = SystemClock.uptimeMillis();
        // A touch at (10, 10) while the map is not ready yet; the screen only has to survive it
        // and finish loading.
        early.mTouchView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitForTop(EditEvent.class);
        EditEvent edit = top();
        EditText name = edit.getView().findViewById(R.id.groupName);
        assertEquals("Brunch", name.getText().toString());
        assertEquals(DateUtils.getLocalDateString(brunch.getStartTime()), text(edit.getView(), R.id.startTime));
        // A one-hour event preselects position 1, the same position that gave one hour on create.
        assertEquals(1, ((Spinner) edit.getView().findViewById(R.id.duration)).getSelectedItemPosition());
        // A name made of only a space is refused like an empty one.
        name.setText(" ");
        click(edit, R.id.createEvent);
        assertEquals("Enter event name.", toast());
        name.setText("Late brunch");
        click(edit, R.id.createEvent);
        waitForTop(EventList.class);
        // The new name is saved both locally and on the backend.
        assertEquals("Late brunch", local(brunch).getGroupName());
        assertEquals("Late brunch", onStandIn(brunch).getString("group_name"));

        Event gone = group(me, "Gone", 60);
        post(12, "userId", me, "groupId", gone.getGroupId());
        // The backend's refreshed copy after the tag 12 post is stored and opened directly,
        // without going through the list.
        c.get().startGroup(store(new Event(onStandIn(gone))), false);
        waitForTop(EventFragment.class);
        click(top(), R.id.editButton);
        assertEquals("Event has been already cancelled.", toast());
    }

    @Test
    public void editKeepsASummerTimeStartWhereItWas() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Restored in finally, so later tests run in the original default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar at = Calendar.getInstance();
            // clear zeroes every field, seconds and milliseconds included, so the start falls
            // exactly on the minute.
            at.clear();
            // A start in the zone's summer offset; the form shows it as 18:00 local time, and
            // saving it unchanged must keep the same millisecond both locally and on the backend.
            at.set(2027, Calendar.JULY, 10, 18, 0);
            Event party = store(new Event(post(1, "userId", me, "group_name", "Party", "start_time", "" + at.getTimeInMillis(),
                    "end_time", "" + (at.getTimeInMillis() + 60 * MIN), "des_lat", "12.99", "des_long", "77.61")
                    .getJSONObject("data").getJSONObject("group")));
            openList(1);
            row("Party").findViewById(R.id.edit).performClick();
            waitForTop(EditEvent.class);
            EditEvent edit = top();
            assertEquals("10-7-2027 6:0 PM", text(edit.getView(), R.id.startTime));
            click(edit, R.id.createEvent);
            waitForTop(EventList.class);
            assertEquals(at.getTimeInMillis(), local(party).getStartTime());
            assertEquals(at.getTimeInMillis(), onStandIn(party).getLong("start_time"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void cancelAfterConfirmationShownCancelledAndKept() throws Exception {
        Event gig = store(group(me, "Gig", 60));
        openList(1);
        row("Gig").findViewById(R.id.delete).performClick();
        // The delete button opens a confirmation dialog; after its yes button, the row stays in
        // the list and shows the cancelled text.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.yes).performClick();
        TestSupport.waitFor(() -> text(row("Gig"), R.id.timeString).equals("Event has been cancelled."));
        assertEquals(4, local(gig).getStatus());
        assertEquals(4, onStandIn(gig).getInt("status"));
        row("Gig").findViewById(R.id.edit).performClick();
        assertEquals("Event has been already cancelled.", toast());
    }

    @Test
    public void leaveFromListPassesCurrentGroupThenFromEventScreenClearsIt() throws Exception {
        String mira = login("Mira");
        Event hike = store(join(me, group(mira, "Hike", -1)));
        Event swim = store(join(me, group(mira, "Swim", -1)));
        // Hike is the current group before it is left from the list; afterwards the current group
        // moves to Swim, the event still joined.
        prefs.setCurrentGroup(hike.getGroupId());
        openList(2);
        row("Hike").findViewById(R.id.unlink).performClick();
        TestSupport.waitFor(() -> local(hike) == null);
        assertFalse(onStandIn(hike).getJSONArray("list_of_member").toString().contains(me));
        assertEquals(swim.getGroupId(), prefs.getCurrentGroup());
        TestSupport.waitFor(() -> ((ListView) top().getView().findViewById(R.id.listView)).getChildCount() == 1);

        row("Swim").findViewById(R.id.otherContainer).performClick();
        waitForTop(EventFragment.class);
        TextView countdown = top().getView().findViewById(R.id.timingString);
        click(top(), R.id.unlinkButton);
        waitForTop(EventList.class);
        // the closed screen's countdown has stopped
        String last = countdown.getText().toString();
        // 1.5 s of real time plus an idle gives a still-running countdown the chance to post an
        // update, so an unchanged text shows that it stopped.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(last, countdown.getText().toString());
        assertNull(local(swim));
        assertFalse(onStandIn(swim).getJSONArray("list_of_member").toString().contains(me));
        // Leaving from the event screen leaves no current group, which PrefManager reads back as
        // "".
        assertEquals("", prefs.getCurrentGroup());
    }

    /** Asha's running event that Kiran joined; the local copy knows neither of them. */
    EventFragment openMeet() throws Exception {
        String kiran = login("Kiran");
        Event meet = store(join(kiran, group(me, "Meet", -1)));
        c.get().startGroup(meet, false);
        waitForTop(EventFragment.class);
        // Both users appear in the local store only once the screen has loaded them, so this wait
        // marks the screen as ready.
        TestSupport.waitFor(() -> db.getAllUser(meet.getMembersArrayList()).size() == 2);
        return top();
    }

    GoogleMap map(Fragment screen) {
        // A one-slot array holds the map because the callback lambda can only write through an
        // effectively final variable; waitFor then polls until getMapAsync has delivered it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.mapContainer)).getMapAsync(m -> map[0] = m);
        TestSupport.waitFor(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void eventScreenShowsMembersRouteMenuNavigateAndList() throws Exception {
        EventFragment screen = openMeet();
        assertEquals("Meet", text(c.get().getWindow().getDecorView(), R.id.currentContentTitle));
        assertEquals("Participants: 2", text(screen.getView(), R.id.participants));
        assertTrue(text(screen.getView(), R.id.timingString).startsWith("Event ends in: 00:"));
        GoogleMap map = map(screen);
        // One route line and three markers: You at index 0, Kiran at 1 and the destination at 2.
        TestSupport.waitFor(() -> map.getPolylines().size() == 1 && map.getMarkers().size() == 3);
        Marker kiran = map.getMarkers().get(1);
        assertEquals("Kiran", kiran.getTitle());
        assertEquals(12.975, kiran.getPosition().latitude, 1e-9);
        assertEquals(77.595, kiran.getPosition().longitude, 1e-9);
        assertEquals("You", map.getMarkers().get(0).getTitle());
        assertEquals(12.99, map.getMarkers().get(2).getPosition().latitude, 1e-9);

        // a tap on Kiran's marker routes from Kiran
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(kiran.getPosition(), 15));
        // The camera centres on Kiran at zoom 15, so a down and an up at the map view's centre
        // land on his marker.
        View mapView = screen.getChildFragmentManager().findFragmentById(R.id.mapContainer).getView();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, mapView.getWidth() / 2f, mapView.getHeight() / 2f, 0));
        }
        // The same blocking directions call, made from the test thread, gives the distance and
        // duration texts that the destination marker's title should show.
        DistancePathETA fromKiran = MapUtils.getMapPathDistanceEta(kiran.getPosition(), new LatLng(12.99, 77.61), null);
        TestSupport.waitFor(() -> map.getMarkers().get(2).getTitle().equals(fromKiran.getDistance() + " ETA : " + fromKiran.getDuration()));
        // The 1e-5 tolerance matches the decoder's 1e-5 degree units; the line starts at Kiran's
        // latitude 12.975, and its fifth point reaches the destination longitude.
        assertEquals(12.975, map.getPolylines().get(0).getPoints().get(0).latitude, 1e-5);
        assertEquals(77.61, map.getPolylines().get(0).getPoints().get(4).longitude, 1e-5);

        View menu = screen.getView().findViewById(R.id.menuOpenButton);
        click(screen, R.id.menuButton);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // The menu opens with an animation; after 600 ms of looper time it has a height.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(menu.getHeight() > 0);
        click(screen, R.id.menuButton);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, menu.getVisibility());

        // Navigate starts a VIEW intent carrying the destination to six decimals and the event
        // name.
        click(screen, R.id.navigate);
        Intent maps = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=12.990000,77.610000 (Event Meet)", maps.getDataString());

        click(screen, R.id.groupListButton);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitForTop(EventList.class);
    }

    @Test
    public void repliesForAnotherEventLeaveAnOpenEventScreenAlone() throws Exception {
        String ravi = login("Ravi");
        Event beach = store(join(me, group(ravi, "Beach Run", -1)));
        prefs.setCurrentGroup(beach.getGroupId());
        // Beach Run is the current group, while Dinner Plan, Asha's own event two hours ahead, is
        // the screen under watch.
        Event dinner = store(group(me, "Dinner Plan", 120));
        // Asha is known here, so the Dinner Plan screen asks for no member details of its own
        db.addUser(new User(post(17, "groupId", dinner.getGroupId()).getJSONArray("data").getJSONObject(0)));
        openList(2);
        row("Dinner Plan").findViewById(R.id.otherContainer).performClick();
        waitForTop(EventFragment.class);
        EventFragment screen = top();
        GoogleMap map = map(screen);
        TestSupport.waitFor(() -> map.getPolylines().size() == 1);

        List<EventDetailResponse> beachReplies = new ArrayList<>();
        // An Otto subscriber that is registered only around runLocationService, so it collects
        // just the detail replies that this run produces.
        Object watcher = new Object() {
            @Subscribe
            public void reply(EventDetailResponse response) {
                beachReplies.add(response);
            }
        };
        BusProvider.getInstance().register(watcher);
        TestSupport.runLocationService();
        TestSupport.waitFor(() -> !beachReplies.isEmpty());
        BusProvider.getInstance().unregister(watcher);
        assertEquals(beach.getGroupId(), beachReplies.get(0).getGroupId());
        // Beach Run's reply left the Dinner Plan map at two markers.
        assertEquals(2, map.getMarkers().size());

        // Beach Run's screen, opened from My Events over it, asks for Ravi's
        // details; the reply must not reach Dinner Plan
        c.get().startMyEvents();
        // startMyEvents puts the list over the Dinner Plan screen, which the test still holds as
        // screen.
        waitForTop(EventList.class);
        TestSupport.waitFor(() -> ((ListView) top().getView().findViewById(R.id.listView)).getChildCount() == 2);
        row("Beach Run").findViewById(R.id.otherContainer).performClick();
        waitForTop(EventFragment.class);
        TestSupport.waitFor(() -> db.getAllUser(beach.getMembersArrayList()).size() == 2);
        GoogleMap beachMap = map(top());
        TestSupport.waitFor(() -> beachMap.getMarkers().size() == 3);
        // Beach Run's map reaches three markers, while Dinner Plan's stays at two and still holds
        // its own event.
        assertEquals(2, map.getMarkers().size());
        assertEquals("Dinner Plan", screen.event.getGroupName());
    }

    @Test
    public void participantsListsMembersNames() throws Exception {
        click(openMeet(), R.id.participantsButton);
        waitForTop(ParticipantFragment.class);
        ListView list = top().getView().findViewById(R.id.participantList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        // Sorted because the test fixes no order for the list.
        Collections.sort(names);
        assertEquals(Arrays.asList("Asha", "Kiran"), names);
        assertEquals("Participants", text(c.get().getWindow().getDecorView(), R.id.currentContentTitle));
    }
}
