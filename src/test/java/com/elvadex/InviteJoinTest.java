/*
 * Drives StartActivity, SplashActivity and ProfileActivity under Robolectric to check how a group
 * is shared, how it is joined from a link or an install referrer, and how it is shown. setUp logs
 * in as Ravi and sets a device location. Tests open activities through start or add their
 * controllers to opened, and tearDown pauses, stops and destroys each one in the order it was
 * added. Helpers find the fragment in R.id.contentContainer and wait for an EventFragment of a
 * given group or for the GroupInvitation dialog. The click helper then drains the main looper so
 * posted work runs before the next assertion.
 */
package com.elvadex;

import static com.elvadex.TestSupport.call;
import static com.elvadex.TestSupport.group;
import static com.elvadex.TestSupport.user;
import static com.elvadex.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.torletor.entity.Event;
import com.torletor.profile.ProfileActivity;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.PrefManager;
import com.torletor.utility.TwistDb;

import java.util.ArrayList;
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

/** Invites, join by link, join after install, and an event opened in ProfileActivity. */
@RunWith(RobolectricTestRunner.class)
public class InviteJoinTest {
    /**
     * tearDown only closes controllers listed here, so every activity a test opens must be added,
     * whether through start or directly.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * setUp and the tests write location, user name and installed group id through this, and the
     * assertions read the current group and installed group id back from it.
     */
    private final PrefManager prefs = TwistApplication.getInstance().getPrefManager();
    /**
     * Id returned by user("Ravi"). It is the owner of groups the user already belongs to and the
     * member expected after a join.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        // The user is created before loggedIn so the session carries that id, and every test then
        // starts at the same coordinates, 12.97, 77.59.
        me = user("Ravi");
        TestSupport.loggedIn(me, "Ravi");
        prefs.setLocation(TestSupport.deviceAt(12.97, 77.59));
    }

    @After
    public void tearDown() {
        // Each controller goes through pause and stop before destroy, following the normal
        // lifecycle, in the order the controllers were opened.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private ActivityController<StartActivity> start(Intent intent) {
        // Used both for a plain main intent and for intents the app itself started, such as the
        // one the splash or ProfileActivity hands on.
        ActivityController<StartActivity> c = TestSupport.startMain(intent);
        opened.add(c);
        return c;
    }

    private static Intent link(String groupId) {
        // The link is BASE_LINK_STRING followed by the raw group id. For example, link("G9999")
        // views BASE_LINK_STRING + "G9999".
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HttpUtility.BASE_LINK_STRING + groupId));
    }

    private static Fragment top(StartActivity a) {
        // Null until a screen has been added. The tests use it to see which screen is in front.
        return a.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static void waitForEvent(StartActivity a, String groupId) {
        // Both type and group id are checked, so an EventFragment for another group does not end
        // the wait.
        waitFor(() -> top(a) instanceof EventFragment && ((EventFragment) top(a)).event.getGroupId().equals(groupId));
    }

    private static GroupInvitation invitation(StartActivity a, String name) {
        // The invitation can appear only after the group is fetched, so the tag is awaited before
        // the cast.
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(GroupInvitation.TAG) != null);
        GroupInvitation invitation = (GroupInvitation) a.getSupportFragmentManager().findFragmentByTag(GroupInvitation.TAG);
        // The title check confirms the dialog is for the expected group before it is handed back.
        assertEquals(name, ((TextView) invitation.getView().findViewById(R.id.title)).getText().toString());
        return invitation;
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Idling runs whatever the click posted, such as fragment transactions or dialogs, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's contacts provider: the phone rows, queried with the caller's selection. */
    public static class Contacts extends ContentProvider {
        /**
         * A database created with a null path lives only in memory. Its single table, data, uses
         * the contacts provider's column names display_name, data1 and in_visible_group.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE data(display_name TEXT, data1 TEXT, in_visible_group TEXT)");
            // Six rows in mixed number formats. The test expects only Anil, Bela Shah and Chirag
            // to be listed, while Office, Fax and the row with in_visible_group 0 must not appear
            // among those three.
            String[][] rows = {{"Anil", "09876500001", "1"}, {"Bela Shah", "+44 7700 900123", "1"},
                    {"Chirag", "98765 00003", "1"}, {"Office", "080-2222", "1"}, {"Fax", "1234567890", "1"},
                    {"Hidden", "9876500004", "0"}};
            for (String[] row : rows) {
                // Values are bound as strings, so a leading zero such as the one in 09876500001
                // stays in the stored number.
                db.execSQL("INSERT INTO data VALUES(?, ?, ?)", row);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored and the caller's projection, selection, arguments and order go
            // straight to SQLite. Any column the caller names must therefore exist in this table.
            return db.query("data", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes store nothing. Insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteSharesTheLinkAndTextsSelectedContacts() throws Exception {
        // A group named Lake walk, owned by the current user, is stored in TwistDb before
        // startGroup opens it.
        Event event = group(me, "Lake walk", -60000);
        new TwistDb(RuntimeEnvironment.getApplication()).addGroup(event);
        // The exact message that both the share sheet and each SMS must carry: the inviter's name,
        // the group name and the group's link.
        String text = "Ravi has invited you to join Lake walk " + HttpUtility.BASE_LINK_STRING + event.getGroupId();
        // The provider is registered under the contacts authority and READ_CONTACTS is granted
        // before the screen starts, so the contacts screen reads these rows.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        StartActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
        a.startGroup(event, false);
        waitForEvent(a, event.getGroupId());
        EventFragment eventFragment = (EventFragment) top(a);

        click(eventFragment, R.id.invite);
        click((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareDialog"), R.id.shareLink);
        // Share link must start a chooser that wraps an ACTION_SEND intent, not send directly.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        // Invite is pressed again to reach the contacts option from a new share dialog.
        click(eventFragment, R.id.invite);
        click((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ShareDialog"), R.id.inviteContacts);
        // Choosing contacts closes the share dialog and puts ContactFragmnet in the content
        // container.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ShareDialog"));
        ContactFragmnet contacts = (ContactFragmnet) top(a);
        // its view goes and comes back, as under a screen that replaces it until back
        a.getSupportFragmentManager().beginTransaction().detach(contacts).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(contacts).commitNow();
        // The list is looked up after the reattach, so the counts below check the rebuilt view.
        ListView list = contacts.getView().findViewById(R.id.lv);
        // Three of the six rows are listed. Typing "bela" narrows the list to Bela Shah, and
        // clearing the search brings back all three.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) contacts.getView().findViewById(R.id.searchContacts)).setText("bela");
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) contacts.getView().findViewById(R.id.searchContacts)).setText("");
        assertEquals(3, list.getAdapter().getCount());

        // Pressing send before anything is selected must be refused with a toast.
        click(contacts, R.id.inviteSms);
        assertEquals("No contact Selected.", ShadowToast.getTextOfLatestToast());

        ((Switch) contacts.getView().findViewById(R.id.selectAll)).setChecked(true);
        // Select all must tick every listed row. Each of the three row views is built fresh from
        // the adapter and its switch is checked.
        for (int i = 0; i < 3; i++) {
            assertTrue(((Switch) list.getAdapter().getView(i, null, list).findViewById(R.id.selected)).isChecked());
        }
        click(contacts, R.id.inviteSms);
        // Sending finishes later, so the test waits for the success toast before reading the
        // outbox.
        waitFor(() -> "Event invite sent successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The outbox maps each number to the texts it received. The expected keys show the
        // normalisation: 09876500001 and 98765 00003 gain 91 in place of the leading zero or
        // prefix, and +44 7700 900123 becomes 447700900123.
        JSONObject outbox = call("/outbox");
        for (String number : new String[]{"919876500001", "447700900123", "919876500003"}) {
            assertEquals(text, outbox.getJSONArray(number).getString(0));
        }
        // The row with in_visible_group 0 must not be texted.
        assertFalse(outbox.has("919876500004"));
        // Once the texts are sent, the event screen is in front again.
        assertTrue(top(a) instanceof EventFragment);
    }

    @Test
    public void linkToAStoredGroupOpensIt() throws Exception {
        Event event = group(me, "Book club", -60000);
        new TwistDb(RuntimeEnvironment.getApplication()).addGroup(event);
        // The link must resolve through the manifest to SplashActivity, so tapping a shared link
        // enters through the splash.
        assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link(event.getGroupId()), 0).activityInfo.name);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link(event.getGroupId())).setup();
        opened.add(splash);
        // The splash hands the link on to StartActivity. Launching that handed-on intent must open
        // the stored group's event screen.
        waitForEvent(start(shadowOf(splash.get()).getNextStartedActivity()).get(), event.getGroupId());
    }

    @Test
    public void linkToAnUnknownGroupIsOfferedAndYesJoinsIt() throws Exception {
        // The group is owned by Meera and not added to TwistDb, so Ravi is not a member and the
        // link must lead to an invitation.
        Event event = group(user("Meera"), "Beach run", -60000);
        // on a new phone the link goes through help, login and verification first
        prefs.setUserName("");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, link(event.getGroupId())).setup();
        opened.add(splash);
        shadowOf(Looper.getMainLooper()).idle();
        // With no user, the splash shows HelpFragment and starts nothing yet, holding the link
        // back.
        assertTrue(splash.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof HelpFragment);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Logging in again before moveToApp lets the splash forward the held link to
        // StartActivity.
        TestSupport.loggedIn(me, "Ravi");
        splash.get().moveToApp(); // as MobileVerify does once the number is verified
        ActivityController<StartActivity> c = start(shadowOf(splash.get()).getNextStartedActivity());
        GroupInvitation invitation = invitation(c.get(), "Beach run");
        // turning the phone keeps the invitation, once, and the wait for the join leaves the old screen
        c.recreate();
        Dialog fetch = ShadowDialog.getLatestDialog(); // the new screen fetches the group again
        // The fetch must finish before checking that the original invitation survived the
        // recreate.
        waitFor(() -> !fetch.isShowing());
        assertTrue(invitation.getDialog().isShowing());
        // Exactly one GroupInvitation must exist. A second one would mean the new activity added
        // its own on top of the restored one.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof GroupInvitation).count());
        synchronized (TestSupport.backend()) { // the stand-in answers once the test lets go
            // Yes is clicked while the monitor is held, so the join is still pending when the
            // activity is recreated.
            invitation.getView().findViewById(R.id.yes).performClick();
            Dialog wait = ShadowDialog.getLatestDialog();
            c.recreate();
            // The wait dialog belonged to the activity that was just destroyed and must not stay
            // showing.
            assertFalse(wait.isShowing());
        }
        // c.get() now returns the recreated activity, which must still complete the join and open
        // the event.
        StartActivity a = c.get();
        waitForEvent(a, event.getGroupId());
        // The joined group becomes the current group, and Ravi is stored among its members.
        assertEquals(event.getGroupId(), prefs.getCurrentGroup());
        assertTrue(new TwistDb(a).getGroup(event.getGroupId()).getMembersArrayList().contains(me));
    }

    @Test
    public void declinedLinkGoesHomeAndAnUnknownIdShowsTheMessage() throws Exception {
        // Group owned by Kiran and not stored locally.
        Event event = group(user("Kiran"), "Night trek", 3600000);
        // The installed group id is set as well so the test can confirm that declining clears it.
        prefs.setInstalledGroupId(event.getGroupId());
        ActivityController<StartActivity> c = start(link(event.getGroupId()));
        // Pressing No must remove the invitation, show home, clear the installed id and store
        // nothing for the group.
        click(invitation(c.get(), "Night trek"), R.id.no);
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(GroupInvitation.TAG));
        assertTrue(top(c.get()) instanceof HomeFragment);
        assertEquals("", prefs.getInstalledGroupId());
        assertNull(new TwistDb(c.get()).getGroup(event.getGroupId()));

        // A new link reaching the running activity for an id with no group shows a toast naming
        // that id and offers no invitation.
        c.newIntent(link("G9999"));
        waitFor(() -> "No event with id G9999".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag(GroupInvitation.TAG));
    }

    @Test
    public void installReferrerGroupIsOfferedAtTheNextStart() throws Exception {
        Event event = group(user("Sana"), "Food fest", 3600000);
        // Sends the Play Store install broadcast whose referrer extra is "groupId=" followed by
        // the id. The receiver must save the id in prefs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "groupId=" + event.getGroupId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(event.getGroupId(), prefs.getInstalledGroupId());

        // A plain launch with no link still offers the saved group, and the invitation's arguments
        // mark it as coming from the installer.
        StartActivity a = start(new Intent(Intent.ACTION_MAIN)).get();
        GroupInvitation invitation = invitation(a, "Food fest");
        assertTrue(invitation.getArguments().getBoolean("isInstaller"));
        click(invitation, R.id.yes);
        // Accepting on the installer path lands on EventList rather than the event screen. The
        // group is stored as GROUP_WILL_START and the saved id is cleared.
        waitFor(() -> top(a) instanceof EventList);
        assertEquals(Event.GROUP_WILL_START, new TwistDb(a).getGroup(event.getGroupId()).getStatus());
        assertEquals("", prefs.getInstalledGroupId());
    }

    @Test
    public void profileActivityShowsTheEventAndBackReturnsToMain() throws Exception {
        Event event = group(me, "Picnic", -60000);
        new TwistDb(RuntimeEnvironment.getApplication()).addGroup(event);
        // ProfileActivity chooses its screen from the ITEM extra. The value "event" together with
        // the event extra makes it show EventFragment for that group.
        ActivityController<ProfileActivity> p = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("ITEM", "event").putExtra("event", event)).setup();
        opened.add(p);
        shadowOf(Looper.getMainLooper()).idle();
        p.recreate(); // turning the phone keeps one event screen, so back still returns to main
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = p.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        assertEquals(event.getGroupId(), ((EventFragment) shown).event.getGroupId());
        assertEquals("Picnic", p.get().currentContentTitle.getText().toString());

        // Back from the single event screen must finish ProfileActivity and start StartActivity
        // with ACTION_MAIN.
        p.get().onBackPressed();
        assertTrue(p.get().isFinishing());
        Intent back = shadowOf(p.get()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, back.getAction());
        // The returned intent is started to check that StartActivity accepts it, and start
        // registers it for tearDown.
        start(back);
    }
}
