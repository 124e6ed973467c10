/*
 * Drives small UI pieces and a broadcast receiver under Robolectric and checks what each one shows
 * or logs. Tests that need an activity build it through start, which keeps its controller so
 * tearDown can close it. Clicks go through click, which idles the main looper so that posted work,
 * such as a dialog opening, runs before the next check reads ShadowDialog.getLatestDialog.
 */
package com.elvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.torletor.trinity.TakeAdl;
import com.torletor.utility.DatePickTextView;
import com.torletor.utility.TimePickerTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The date and time text views, TaskFragment and TakeAdl. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    /**
     * Set by start to the activity it built most recently; it stays null in tests that start no
     * activity, which is why tearDown checks it.
     */
    private ActivityController<? extends AppCompatActivity> controller;

    /** Hosts TaskFragment and records what it reports. */
    public static class Host extends AppCompatActivity implements TaskFragment.TaskCallbacks {
        /**
         * Holds callback names and progress values in arrival order, so the test can compare the
         * whole sequence at once.
         */
        final List<String> calls = new ArrayList<>();

        public void onPreExecute() {
            calls.add("pre");
        }

        public void onProgressUpdate(int percent) {
            calls.add(String.valueOf(percent));
        }

        public void onCancelled() {
            calls.add("cancelled");
        }

        public void onPostExecute() {
            calls.add("post");
        }
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void datePickTextViewShowsPickedDate() {
        DatePickTextView view = new DatePickTextView(start(AppCompatActivity.class), null);
        controller.get().setContentView(view);
        click(view);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Next year is used so the picked date differs from the dialog's default of today, and the
        // text can only come from the pick.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        dialog.updateDate(year, Calendar.JANUARY, 5);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The day comes first, then the month counted from 1, so January 5 reads as 5/1/ followed
        // by the year.
        assertEquals("5/1/" + year, view.getText().toString());
    }

    @Test
    public void timePickerTextViewShowsTwelveHourTime() {
        TimePickerTextView view = new TimePickerTextView(start(AppCompatActivity.class), null);
        controller.get().setContentView(view);
        // Minutes are padded to two digits; hour 15 shows as 3 PM, and hour 0 shows as 12 AM
        // rather than 0.
        assertEquals("3:09 PM", pickTime(view, 15, 9));
        assertEquals("12:05 AM", pickTime(view, 0, 5));
    }

    @Test
    public void taskFragmentReportsProgressToHost() {
        Host host = start(Host.class);
        // commitNow attaches the fragment before it returns, so the fragment's work has begun when
        // the wait starts.
        host.getSupportFragmentManager().beginTransaction().add(new TaskFragment(), "task").commitNow();
        TestSupport.waitFor(() -> host.calls.contains("post"));
        // The host must see exactly pre, then 0 through 99, then post: 102 entries, with no
        // cancelled among them.
        List<String> expected = new ArrayList<>();
        expected.add("pre");
        for (int i = 0; i < 100; i++) {
            expected.add(String.valueOf(i));
        }
        expected.add("post");
        assertEquals(expected, host.calls);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // its dialog closes at the end
    }

    @Test
    public void takeAdlLogsGroupIdOnly() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName takeAdl = new ComponentName(app, TakeAdl.class);
        // Both broadcasts go straight to the receiver by component, and only the first carries a
        // groupId. A single log entry holding just the id shows that the broadcast without an id
        // logs nothing.
        app.sendBroadcast(new Intent().setComponent(takeAdl).putExtra("groupId", "G2301"));
        app.sendBroadcast(new Intent().setComponent(takeAdl));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TakeAdl.TAG);
        assertEquals(1, logs.size());
        assertEquals("G2301", logs.get(0).msg);
    }

    private <T extends AppCompatActivity> T start(Class<T> type) {
        ActivityController<T> c = Robolectric.buildActivity(type);
        // The theme is set before setup creates the activity, because AppCompatActivity refuses to
        // create without an AppCompat theme.
        c.get().setTheme(R.style.Theme_AppCompat);
        controller = c.setup();
        return c.get();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call opens a fresh dialog on the same view, sets the time and confirms, then returns
     * what the view shows.
     */
    private static String pickTime(TimePickerTextView view, int hour, int minute) {
        click(view);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return view.getText().toString();
    }
}
