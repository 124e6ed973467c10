package com.elvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.torletor.entity.Tags;
import com.torletor.gcm.RegisterIntentService;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.MobileVerify;
import com.torletor.utility.PrefManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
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

/** First launch, login, mobile verification, returning user, push registration. */
@RunWith(RobolectricTestRunner.class)
public class SplashFlowTest {
    private ActivityController<SplashActivity> splash;

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
    }

    @After
    public void tearDown() {
        if (splash != null) {
            splash.pause().stop().destroy();
        }
    }

    @Test
    public void firstLaunchShowsHelpThenLoginRefusingEmptyName() {
        toLogin();
        // A name made only of spaces is refused like an empty one: a toast appears, no progress
        // dialog opens, and login stays on screen.
        submit(R.id.name, "  ", R.id.login);
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
        assertNull(dialogMessage());
        assertTrue(shown() instanceof LoginFragment);
        String userId = loginAs("Ravi Login");
        assertTrue(userId.matches("U\\d+"));
        assertEquals("Ravi Login", prefs().getUserName());
    }

    @Test
    public void mobileNumberVerifiedByOtpRefusingInvalidNumber() throws Exception {
        String userId = loginAs("Mira Verify");
        // A number containing a letter is refused before any request, so no progress dialog
        // appears.
        submit(R.id.mobileNo, "98x", R.id.verify);
        assertEquals("Please Enter a valid mobile no", ShadowToast.getTextOfLatestToast());
        assertNull(dialogMessage());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        submit(R.id.mobileNo, "9000000402", R.id.verify);
        TestSupport.waitFor(() -> "Waiting For OTP....".equals(dialogMessage()));
        // The phone network is no stand-in: the test delivers the SMS that the gateway holds.
        JSONArray sent = new JSONObject(HttpUtility.postData(TestSupport.backend().url() + "/outbox", null))
                .getJSONArray("9000000402");
        // The last message the gateway holds for the number is wrapped in a GSM PDU and broadcast
        // as the platform's SMS_RECEIVED intent. The format extra marks the PDU as 3GPP.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("AD-ELVADEX", sent.getString(sent.length() - 1))})
                .putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(StartActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("9000000402", prefs().getMobileNo());
        assertEquals("Mira Verify", prefs().getUserName());
        // Verification keeps the user id that login stored and does not replace it.
        assertEquals(userId, prefs().getUserId());
        TestSupport.waitFor(() -> dialogMessage() == null); // the OTP wait ends at its next poll
        assertEquals("Otp verified Successfull", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningUserGoesStraightToMain() {
        // The stored mobile number marks the user as verified, so the splash screen skips help and
        // login and shows no fragment.
        TestSupport.loggedIn("U0403", "Asha Back");
        launch();
        assertEquals(StartActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        assertNull(shown());
    }

    @Test
    public void leavingTheSplashWithinItsDelayStartsNothingUntilBack() {
        TestSupport.loggedIn("U0404", "Asha Away");
        SplashActivity.appIsOpen = true;
        launch();
        splash.pause().stop();
        // Advances the paused main looper's clock by 4 seconds. A delayed start posted by the
        // splash screen would run in that time if leaving the screen did not hold it back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.start().resume();
        assertEquals(StartActivity.class.getName(),
                shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushTokenFetchedAtStartAndSentAtLogin() throws Exception {
        // No activity has launched in this test, so this recorded start comes from the app's own
        // startup. Robolectric records service starts but runs none, which is why the next line
        // runs the service by hand.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegisterIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegisterIntentService.class, started).create().handleIntent().destroy();
        String token = prefs().getGcmId();
        assertFalse(token.isEmpty());

        String userId = loginAs("Noor Push");
        // The stand-in finds a user by the GCM id the login sent.
        HashMap<String, String> again = new HashMap<>();
        again.put(Tags.NAME, "Noor Push");
        again.put(Tags.GCM_ID, token);
        JSONObject reply = new JSONObject(HttpUtility.postData("https://backend.example/elvadex.php?tag=16", again));
        assertEquals(userId, reply.getJSONObject("data").getJSONObject("user").getString("userId"));
    }

    private void launch() {
        splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toLogin() {
        launch();
        assertTrue(shown() instanceof HelpFragment);
        splash.get().findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof LoginFragment);
    }

    /** Logs in through help and login screens; returns the stored user id once MobileVerify shows. */
    private String loginAs(String name) {
        // When a test has already launched the splash screen, login continues on it instead of
        // launching again.
        if (splash == null) {
            toLogin();
        }
        submit(R.id.name, name, R.id.login);
        TestSupport.waitFor(() -> shown() instanceof MobileVerify);
        return prefs().getUserId();
    }

    private void submit(int field, String text, int button) {
        ((TextView) splash.get().findViewById(field)).setText(text);
        splash.get().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        // Returns null when the container holds no fragment, as for a returning user.
        return splash.get().getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private static PrefManager prefs() {
        return TwistApplication.getInstance().getPrefManager();
    }

    /** The message of the progress dialog on screen, or null when none shows. */
    private static String dialogMessage() {
        // Only the latest dialog is checked, so a ProgressDialog that has been dismissed gives
        // null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing()
                ? shadowOf((ProgressDialog) dialog).getMessage().toString() : null;
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, 7-bit default alphabet. */
    private static byte[] pdu(String sender, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER, no more messages
        // Counts the packed sender's semi-octets: the 10-character sender fills 70 bits, so (70 +
        // 3) / 4 gives 18, the same as its 9 octets.
        out.write((sender.length() * 7 + 3) / 4); // address length in semi-octets
        out.write(0xD0); // alphanumeric
        out.writeBytes(pack(sender));
        out.write(0x00); // protocol id
        out.write(0x00); // GSM 7-bit
        out.writeBytes(new byte[]{0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}); // time stamp
        // For 7-bit text the length counts characters, not packed octets.
        out.write(body.length());
        out.writeBytes(pack(body));
        return out.toByteArray();
    }

    /** Packs 7-bit characters (the GSM codes of letters, digits and ( ) - equal ASCII) into octets. */
    private static byte[] pack(String text) {
        // Allows room for length × 7 bits, rounded up to whole octets: 10 characters need 70 bits,
        // so (70 + 7) / 8 gives 9.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            int shift = bit % 8;
            // The (byte) cast keeps only the low 8 bits, so bits that pass the octet's end are
            // dropped here and written by the next step.
            out[bit / 8] |= (byte) (text.charAt(i) << shift);
            // With a shift of 0 or 1, all 7 bits fit in the current octet; from a shift of 2
            // upward they spill over. For example, the second character starts at bit 7, so its
            // remaining 6 bits, char >> 1, go into octet 1.
            if (shift > 1) {
                out[bit / 8 + 1] |= (byte) (text.charAt(i) >> (8 - shift));
            }
        }
        return out;
    }
}
