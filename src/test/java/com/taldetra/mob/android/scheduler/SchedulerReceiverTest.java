/*
 * Robolectric tests for what happens after a notification click or a clock change. A click starts
 * the intent stored in the message, adds the new-task flag and counts a click goal. Time and
 * time-zone broadcasts shift the analytics timestamps by how far the wall clock moved since the
 * recorded boot time. Notifications come from running SchedulerManagerTest's task through runNow,
 * so that task's static result is set before each run.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.db.TestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SchedulerReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestDb.reset(app);
    }

    /**
     * Runs the tests' task with message m and clicks the notification it posts.
     */
    private void postAndClick(NotificationMessage m) throws Exception {
        // A fresh result that holds only the given message, so the click opens whatever that
        // message stores.
        SchedulerManagerTest.TestTask.result = new TaskResult();
        SchedulerManagerTest.TestTask.result.addMessage(m);
        SchedulerManager.getInstance().runNow(app, SchedulerManagerTest.TestTask.class, 0);
        Host.runStartedServices(app);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent is delivered as a broadcast; idling the main looper lets the
        // receiver handle it before the assertions.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNotificationClickOpensTheStoredIntent() throws Exception {
        NotificationMessage m = new NotificationMessage("Story", "text");
        m.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/story")));

        postAndClick(m);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://127.0.0.1/story"), opened.getData());
        // The activity is started from outside any Activity, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The goal counter key is "not-click-" followed by the task id "test-task".
        assertEquals(1, prefs.getInt("taldetra.analytics.goal.not-click-test-task", 0));
    }

    @Test
    public void aClickOnANotificationWithNothingToOpenOpensNothing() throws Exception {
        // With no click-intent bundle, the click still counts as a goal but starts no activity.
        postAndClick(new NotificationMessage("Nothing", "text").setNotificationClickIntentBundle(null));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, prefs.getInt("taldetra.analytics.goal.not-click-test-task", 0));
    }

    @Test
    public void aTimeChangeShiftsTheAnalyticsTimestamps() {
        prefs.edit().putLong("taldetra.analytics.installts", 1000).putLong("taldetra.analytics.sessionts", 2000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // With no boot time stored, a time change leaves the timestamps as they are.
        assertEquals("no boot time known: nothing to shift", 1000, prefs.getLong("taldetra.analytics.installts", 0));

        // the clock was an hour behind when the boot time was recorded
        prefs.edit().putLong("BootReceiverSchedulerManager.currentTimeMillis", System.currentTimeMillis() - 3600000)
                .putLong("BootReceiverSchedulerManager.elapsedRealtime", SystemClock.elapsedRealtime()).commit();
        // The stored wall time is one hour behind the current clock, with the current elapsed
        // time, so the clock counts as moved forward by 3600000 ms. Then 1000 becomes 3601000 and
        // 2000 becomes 3602000, within 5 s, and the stored boot wall time is set to now.
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3601000, prefs.getLong("taldetra.analytics.installts", 0), 5000);
        assertEquals(3602000, prefs.getLong("taldetra.analytics.sessionts", 0), 5000);
        assertEquals(System.currentTimeMillis(), prefs.getLong("BootReceiverSchedulerManager.currentTimeMillis", 0), 5000);
    }
}
