/*
 * Robolectric tests that hand push messages to MyGCMListener as a Bundle keyed by TAG. They check
 * what each TAG does to TwistDb rows, the current group in PrefManager, the notification tray and
 * the open StartActivity. setUp logs a new user in, stores a location and empties the
 * running-process list, so pushes count as arriving in the background. open() puts in a foreground
 * process and starts the main screen, and after that the tests expect dialogs and an empty tray.
 * Events are made by TestSupport.group and copied into the local database by stored. joins and the
 * edit tests change the backend first and then push what its reply holds.
 */
package com.elvadex;

import static com.elvadex.TestSupport.call;
import static com.elvadex.TestSupport.group;
import static com.elvadex.TestSupport.user;
import static com.elvadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.torletor.entity.ChatMessage;
import com.torletor.entity.Event;
import com.torletor.gcm.MyGCMListener;
import com.torletor.gcm.RegisterIntentService;
import com.torletor.net.GCMResponse;
import com.torletor.utility.BusProvider;
import com.torletor.utility.PrefManager;
import com.torletor.utility.TwistDb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Pushes by TAG, in the foreground and the background, the group chat, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushChatTest {
    /**
     * Start offsets in milliseconds for group: LATER starts an event one hour ahead, RUNNING
     * started it one minute ago.
     */
    private static final long LATER = 3600000, RUNNING = -60000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Per-test fields: JUnit builds a new instance for each test, so db and prefs are fresh
     * handles each time.
     */
    private final PrefManager prefs = TwistApplication.getInstance().getPrefManager();
    private final TwistDb db = new TwistDb(app);
    /**
     * Set by open() or by a test that starts the screen itself; tearDown closes it only when set.
     */
    private ActivityController<StartActivity> main;
    private String me;

    @Before
    public void setUp() throws Exception {
        me = user("Asha");
        TestSupport.loggedIn(me, "Asha");
        prefs.setLocation(TestSupport.deviceAt(12.97, 77.59));
        // no process of the app in the foreground
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** The main screen open, as the user has it, so pushes arrive in the foreground. */
    private StartActivity open() {
        // One process carrying the app's package, marked IMPORTANCE_FOREGROUND, replaces the empty
        // list from setUp before the screen starts.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        main = TestSupport.startMain(new Intent(Intent.ACTION_MAIN));
        return main.get();
    }

    /**
     * The event is made through TestSupport.group and also added to the local database, so the
     * push handlers under test find a local row for its groupId.
     */
    private Event stored(String name, long startIn) throws Exception {
        Event event = group(me, name, startIn);
        db.addGroup(event);
        return event;
    }

    /** Delivers the push as the push service would; keyValues add the fields the TAG carries. */
    private static void push(String tag, String groupId, String... keyValues) {
        Bundle data = new Bundle();
        data.putString("TAG", tag);
        data.putString("groupId", groupId);
        data.putString("title", "Title of " + tag);
        data.putString("message", "Message of " + tag);
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyGCMListener.class).create().get().onMessageReceived("/topics/events", data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user joins the event on the stand-in, which pushes user_joined_group with its reply. */
    private static String joins(String name, Event event) throws Exception {
        String userId = user(name);
        // The tag=2 reply's data holds the new user and the updated group; the user is forwarded
        // as a JSON string and the member count as decimal text, the form push() takes.
        JSONObject joined = call("/elvadex.php?tag=2", "userId", userId, "groupId", event.getGroupId()).getJSONObject("data");
        push("user_joined_group", event.getGroupId(), "userId", userId, "user", joined.getJSONObject("user").toString(),
                "number_of_member", "" + joined.getJSONObject("group").getInt("number_of_member"));
        return userId;
    }

    private static Fragment top(StartActivity a) {
        // The fragment shown in the content container is the screen the user currently sees.
        return a.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static EventFragment eventScreen(StartActivity a, String groupId) {
        // Polls until the top fragment is an EventFragment for this groupId, since screens are
        // swapped through posted fragment transactions.
        waitFor(() -> top(a) instanceof EventFragment && ((EventFragment) top(a)).event.getGroupId().equals(groupId));
        return (EventFragment) top(a);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The latest alert of NotificationManagement (progress dialogs may show after it). */
    private static Dialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.message) != null) {
                return shown.get(i);
            }
        }
        throw new AssertionError("no alert shown");
    }

    private List<Notification> tray() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void groupStartMarksItRunningAndCurrentOnlyWhenNoneIs() throws Exception {
        // Both events start an hour ahead. The first group_start must make its event current; the
        // second must mark its event active but leave the current group unchanged, because one is
        // already set.
        Event first = stored("Run one", LATER), second = stored("Run two", LATER);
        push("group_start", first.getGroupId());
        assertEquals(Event.GROUP_ACTIVE, db.getGroup(first.getGroupId()).getStatus());
        assertEquals(first.getGroupId(), prefs.getCurrentGroup());
        push("group_start", second.getGroupId());
        assertEquals(Event.GROUP_ACTIVE, db.getGroup(second.getGroupId()).getStatus());
        assertEquals(first.getGroupId(), prefs.getCurrentGroup());
    }

    @Test
    public void groupStopDeletesIt() throws Exception {
        Event event = stored("Short ride", RUNNING);
        // The event is made current first, so the test shows that group_stop both deletes the row
        // and clears the current group to an empty string.
        prefs.setCurrentGroup(event.getGroupId());
        push("group_stop", event.getGroupId());
        assertNull(db.getGroup(event.getGroupId()));
        assertEquals("", prefs.getCurrentGroup());
    }

    @Test
    public void joinedAndRemovedMembersChangeTheListAndCount() throws Exception {
        Event event = stored("Chess meet", LATER);
        String vik = joins("Vik", event);
        assertEquals(2, db.getGroup(event.getGroupId()).getNoOfMembers());
        // Members are listed creator first, then the joiner; the joiner's name is saved as a local
        // user row too.
        assertEquals(List.of(me, vik), db.getGroup(event.getGroupId()).getMembersArrayList());
        assertEquals("Vik", db.getUser(vik).getName());

        // The member is removed on the backend before the push, whose number_of_member of "1" is
        // then expected as the local count.
        call("/elvadex.php?tag=3", "userId", vik, "groupId", event.getGroupId());
        push("user_removed_group", event.getGroupId(), "userId", vik, "number_of_member", "1");
        assertEquals(1, db.getGroup(event.getGroupId()).getNoOfMembers());
        assertEquals(List.of(me), db.getGroup(event.getGroupId()).getMembersArrayList());
    }

    @Test
    public void userEditedGroupReplacesTheEvent() throws Exception {
        Event event = stored("Old name", LATER);
        // The new start is one hour after the old one, and the end one hour after that; the whole
        // group object from the tag=4 reply is pushed as a string.
        long start = event.getStartTime() + LATER;
        JSONObject edited = call("/elvadex.php?tag=4", "userId", me, "groupId", event.getGroupId(), "group_name", "New name",
                "start_time", "" + start, "end_time", "" + (start + LATER), "des_lat", "13.01", "des_long", "77.7")
                .getJSONObject("data").getJSONObject("group");
        push("user_edited_group", event.getGroupId(), "group", edited.toString());
        Event stored = db.getGroup(event.getGroupId());
        assertEquals("New name", stored.getGroupName());
        assertEquals(start, stored.getStartTime());
        assertEquals(13.01, stored.getDestLat(), 1e-9);
    }

    @Test
    public void userCancelledGroupMarksItCancelled() throws Exception {
        Event event = stored("Rained out", LATER);
        push("user_cancelled_group", event.getGroupId());
        assertEquals(Event.GROUP_CANCELLED, db.getGroup(event.getGroupId()).getStatus());
    }

    @Test
    public void chatReceivedStoresTheMessage() throws Exception {
        Event event = stored("Quiz night", LATER);
        String noor = user("Noor");
        push("chat_received", event.getGroupId(), "userId", noor, "senderName", "Noor", "message", "See you there");
        List<ChatMessage> chats = db.getChatMessage(event.getGroupId());
        assertEquals(1, chats.size());
        assertEquals("See you there", chats.get(0).getMessage());
        assertEquals("Noor", chats.get(0).getSenderName());
        // A message from another user is stored as left, and the chat list later shows such
        // entries with left gravity.
        assertTrue(chats.get(0).isLeft());
    }

    @Test
    public void inTheBackgroundATrayNotificationWhoseTapOpensTheScreenForItsTag() throws Exception {
        Event event = stored("Marathon", LATER);
        // In the background, group_start must post exactly one tray notification carrying the push
        // title.
        push("group_start", event.getGroupId());
        assertEquals(1, tray().size());
        Notification notification = tray().get(0);
        assertEquals("Title of group_start", notification.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent is read from the notification's PendingIntent; launching StartActivity
        // with it must open the event screen with the event now active and current.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.twist.elvadex.notification", tap.getAction());
        assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());

        main = TestSupport.startMain(tap);
        EventFragment shown = eventScreen(main.get(), event.getGroupId());
        assertEquals(Event.GROUP_ACTIVE, shown.event.getStatus());
        assertEquals(event.getGroupId(), prefs.getCurrentGroup());
        main.pause().stop().destroy();

        // After the event is cancelled, tapping the tray notification must lead to the event list
        // instead of the event screen.
        push("user_cancelled_group", event.getGroupId());
        main = TestSupport.startMain(shadowOf(tray().get(0).contentIntent).getSavedIntent());
        waitFor(() -> top(main.get()) instanceof EventList);
    }

    @Test
    public void inTheForegroundMyEventsReloadsAndTheAlertOpensTheStartedEvent() throws Exception {
        // One event starts an hour ahead and the other two hours ahead; before any push, the
        // "Later" event is expected first in the list.
        Event soon = stored("Soon", LATER), later = stored("Later", 2 * LATER);
        StartActivity a = open();
        a.startMyEvents();
        waitFor(() -> top(a) instanceof EventList);
        ListView list = top(a).getView().findViewById(R.id.listView);
        assertEquals(later.getGroupId(), ((Event) list.getAdapter().getItem(0)).getGroupId());

        // In the foreground, group_start must reload the open list so "Soon" comes first, and show
        // an alert instead of a tray entry; the alert title comes from the push's message field.
        push("group_start", soon.getGroupId());
        assertEquals(soon.getGroupId(), ((Event) list.getAdapter().getItem(0)).getGroupId());
        assertTrue(tray().isEmpty());
        Dialog alert = alert();
        assertEquals("Message of group_start", text(alert, R.id.title));
        assertEquals("Do you want to check the event?", text(alert, R.id.message));
        // Pressing yes on the alert must open the started event's screen with its status active.
        alert.findViewById(R.id.yes).performClick();
        assertEquals(Event.GROUP_ACTIVE, eventScreen(a, soon.getGroupId()).event.getStatus());
    }

    @Test
    public void inTheForegroundTheOpenEventRefreshesIsRebuiltAndLeft() throws Exception {
        Event event = stored("City tour", RUNNING);
        StartActivity a = open();
        a.startGroup(event, false);
        EventFragment screen = eventScreen(a, event.getGroupId());
        // Joining on the backend and pushing user_joined_group must update the participant count
        // on the open screen and raise an alert titled with the push title.
        joins("Ravi", event);
        assertEquals("Participants: 2", text(screen.getView(), R.id.participants));
        assertEquals("Title of user_joined_group", text(alert(), R.id.title));

        long start = event.getStartTime();
        JSONObject edited = call("/elvadex.php?tag=4", "userId", me, "groupId", event.getGroupId(), "group_name", "Old town tour",
                "start_time", "" + start, "end_time", "" + event.getEndTime(), "des_lat", "12.99", "des_long", "77.61")
                .getJSONObject("data").getJSONObject("group");
        // An edit of the open event must replace its fragment with a new instance showing the new
        // name, not update the old one in place.
        push("user_edited_group", event.getGroupId(), "group", edited.toString());
        EventFragment rebuilt = eventScreen(a, event.getGroupId());
        assertNotSame(screen, rebuilt);
        assertEquals("Old town tour", rebuilt.event.getGroupName());

        // group_stop must return to the event list and remove the event fragment from the fragment
        // manager.
        push("group_stop", event.getGroupId());
        waitFor(() -> top(a) instanceof EventList);
        assertFalse(a.getSupportFragmentManager().getFragments().contains(rebuilt));
    }

    @Test
    public void chatShowsHistorySendsReceivesAndCountsUnreadOnTheEventScreen() throws Exception {
        Event event = stored("Trek chat", RUNNING);
        String noor = user("Noor");
        // Two saved messages, one from another user and one from the logged-in user, must show on
        // the left and on the right.
        db.addChat(chat(event, noor, "Noor", "Hi all"));
        db.addChat(chat(event, me, "Asha", "On my way"));
        StartActivity a = open();
        a.startGroup(event, false);
        EventFragment screen = eventScreen(a, event.getGroupId());
        screen.getView().findViewById(R.id.chatButton).performClick();
        waitFor(() -> top(a) instanceof ChatFragment);
        View chat = top(a).getView();
        ListView list = chat.findViewById(R.id.chatList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Gravity.LEFT, ((LinearLayout) list.getAdapter().getView(0, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.RIGHT, ((LinearLayout) list.getAdapter().getView(1, null, list)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // Sending an empty field must only show a toast; sending text must add a third row, store
        // it as the third message and clear the field.
        chat.findViewById(R.id.sendChat).performClick();
        assertEquals("Please enter a message.", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.chatMessage)).setText("Reaching soon");
        chat.findViewById(R.id.sendChat).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Reaching soon", db.getChatMessage(event.getGroupId()).get(2).getMessage());
        assertEquals("", text(chat, R.id.chatMessage));

        // A message pushed while the chat screen is open must appear at once as the fourth row,
        // with no tray entry.
        push("chat_received", event.getGroupId(), "userId", noor, "senderName", "Noor", "message", "Where are you?");
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Where are you?", ((ChatMessage) list.getAdapter().getItem(3)).getMessage());
        assertTrue(tray().isEmpty());

        // Going back must show the same EventFragment instance, so screen is still valid; a
        // message pushed now must show an unread count of 1 on it.
        a.onBackPressed();
        eventScreen(a, event.getGroupId());
        push("chat_received", event.getGroupId(), "userId", noor, "senderName", "Noor", "message", "Hello?");
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.chatIndicator).getVisibility());
        assertEquals("1", text(screen.getView(), R.id.chatIndicator));
    }

    @Test
    public void aTokenFetchedForALoggedInUserIsKeptAndPosted() {
        List<GCMResponse> posted = new ArrayList<>();
        // The subscriber is registered before the service runs and unregistered after, so only the
        // GCMResponse posted during this run is collected.
        Object subscriber = new Object() {
            @Subscribe
            public void registered(GCMResponse response) {
                posted.add(response);
            }
        };
        BusProvider.getInstance().register(subscriber);
        // handleIntent runs the intent service's work synchronously, so the token and the posted
        // response exist when the assertions run.
        Robolectric.buildIntentService(RegisterIntentService.class).create().handleIntent().destroy();
        BusProvider.getInstance().unregister(subscriber);
        assertFalse(prefs.getGcmId().isEmpty());
        assertTrue(posted.get(0).isSuccess());
        // The posted response must carry the same token that was saved to preferences.
        assertEquals(prefs.getGcmId(), posted.get(0).getGcmId());
    }

    /**
     * Builds a chat row with only group, sender id, sender name and text set, for saving straight
     * into the database.
     */
    private static ChatMessage chat(Event event, String userId, String name, String message) {
        ChatMessage chat = new ChatMessage();
        chat.setGroupId(event.getGroupId());
        chat.setUserId(userId);
        chat.setSenderName(name);
        chat.setMessage(message);
        return chat;
    }
}
