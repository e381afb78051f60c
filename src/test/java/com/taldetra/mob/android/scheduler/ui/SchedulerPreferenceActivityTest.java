/*
 * Checks the schedule settings screen as the SDK opens it. open() stores an RssReaderTask with a
 * given cron, lets SchedulerManager start the configuration screen from a plain host activity and
 * builds the screen from the intent it sent. Tests read the preferences the cron was turned into,
 * change some, and call leave(). leave() pauses the screen and returns the save intent it sent to
 * a service, whose cron extra must hold the rebuilt expression. open() must come before leave(),
 * because leave() uses the controller that open() keeps.
 */
package com.taldetra.mob.android.scheduler.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.Host;
import com.taldetra.mob.android.scheduler.ScheduledTask;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.taldetra.mob.android.scheduler.task.RssReaderTask;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SchedulerPreferenceActivityTest {

    private Application app;
    /**
     * Set by open() and paused by leave(); each test opens one screen.
     */
    private ActivityController<SchedulerPreferenceActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the screen as the SDK does for a task stored with cron.
     */
    private SchedulerPreferenceActivity open(String cron) {
        SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(RssReaderTask.class.getName(), cron, false), 0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SchedulerManager.getInstance().startConfigurationActivity(host, RssReaderTask.class);
        // Taking the intent from the host's for-result queue gives the screen exactly the extras
        // that the manager put in.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(SchedulerPreferenceActivity.class, intent).setup();
        return screen.get();
    }

    /**
     * Leaves the screen; returns the save intent it sends.
     */
    private Intent leave() {
        // Pausing alone is expected to send the save; the check below fails the test if the
        // started service intent lacks save=true.
        screen.pause();
        Intent save = shadowOf(app).getNextStartedService();
        assertTrue(save.getBooleanExtra("save", false));
        return save;
    }

    /**
     * Walks the group's children in order, descending into nested groups, and returns the first
     * preference of the type, or null if there is none.
     */
    private static <T extends Preference> T find(PreferenceGroup group, Class<T> type) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (type.isInstance(p)) {
                return type.cast(p);
            }
            if (p instanceof PreferenceGroup && find((PreferenceGroup) p, type) != null) {
                return find((PreferenceGroup) p, type);
            }
        }
        return null;
    }

    @Test
    public void showsTheStoredScheduleAndSavesItWhenLeft() {
        SchedulerPreferenceActivity activity = open("0 8-20/2 * * 1,5");

        assertEquals("Rss Reader Configuration", activity.getTitle());
        // The hour step "/2" over 8-20 shows as the frequency value "2h".
        assertEquals("2h", find(activity.getPreferenceScreen(), ListPreference.class).getValue());
        assertEquals("From " + TimeUtils.formatTime(8, 0), activity.findPreference("cron.from").getSummary());
        assertEquals("To " + TimeUtils.formatTime(20, 0), activity.findPreference("cron.to").getSummary());
        RepeatPreference days = find(activity.getPreferenceScreen(), RepeatPreference.class);
        // Cron days 1 and 5 tick indices 0 and 4, so day n sits at index n - 1.
        assertArrayEquals(new boolean[] { true, false, false, false, true, false, false }, days.getDaysOfWeek().getBooleanArray());

        Intent save = leave();
        // Leaving without changes saves the same cron, together with the task class and the
        // enabled flag.
        assertEquals("0 8-20/2 * * 1,5", save.getStringExtra("cron"));
        assertEquals(RssReaderTask.class.getName(), save.getStringExtra("task.class"));
        assertTrue(save.getBooleanExtra("cron.enabled", false));
    }

    @Test
    public void theDaysTickedAreTheDaysSaved() {
        SchedulerPreferenceActivity activity = open("0 8-20/2 * * 1,5");
        RepeatPreference days = find(activity.getPreferenceScreen(), RepeatPreference.class);

        days.performClick(activity.getPreferenceScreen());
        // Idling the main looper lets the dialog show; the second idle lets the positive button's
        // result reach the preference before leave().
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(4); // Friday off
        shadowOf(dialog).clickOnItem(6); // Sunday on
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Unticking index 4 and ticking index 6 turn days 1,5 into 1,7, so Sunday is day 7.
        assertEquals("0 8-20/2 * * 1,7", leave().getStringExtra("cron"));
    }

    @Test
    public void specificTimes() {
        // Two cron expressions joined by "|" are read as specific times, which gives the value
        // "s".
        SchedulerPreferenceActivity activity = open("30 9 * * *|0 18 * * *");

        assertEquals("s", find(activity.getPreferenceScreen(), ListPreference.class).getValue());
        assertTrue(activity.findPreference("times").isEnabled());
        assertTrue(activity.findPreference("times").getSummary().toString()
                .startsWith("[" + TimeUtils.formatTime(9, 30) + ", " + TimeUtils.formatTime(18, 0) + "]"));

        // Each expression's "*" day field is saved as all seven days listed, 1 to 7.
        assertEquals("30 9 * * 1,2,3,4,5,6,7|0 18 * * 1,2,3,4,5,6,7", leave().getStringExtra("cron"));
    }

    @Test
    public void minuteFrequencies() {
        SchedulerPreferenceActivity activity = open("*/15 8-20 * * 1");
        ListPreference frequency = find(activity.getPreferenceScreen(), ListPreference.class);

        assertEquals("15m", frequency.getValue());
        assertEquals("Every 15 Minutes", frequency.getSummary());
        // The frequency list offers minute steps, then hour steps, then "s", in this order.
        assertEquals(Arrays.asList("5m", "10m", "15m", "30m", "1h", "2h", "3h", "4h", "s"), Arrays.asList(frequency.getEntryValues()));
        assertEquals("Every 5 Minutes", frequency.getEntries()[0]);

        frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "30m");
        // Changing to "30m" rewrites only the minute step; the 8-20 hours and day 1 are kept.
        assertEquals("*/30 8-20 * * 1", leave().getStringExtra("cron"));
    }

    @Test
    public void notificationTypesFromTheMetaData() {
        // The types come from comma-separated meta-data, and the second key gives default settings
        // for alerts alone.
        Host.setMetaData(app, "SchedulerPreferenceActivity.notificationTypes", "news,alerts");
        Host.setMetaData(app, "SchedulerPreferenceActivity.notificationTypes.defaultSettings.alerts", "statusBar=enabled,sound=enabled");
        SchedulerPreferenceActivity activity = open("0 8-20/2 * * *");

        // With types declared, each setting exists per type, so the plain statusBar key is absent;
        // news keeps its sound unticked while alerts takes its defaults.
        assertNull(activity.findPreference("cron.statusBar"));
        assertFalse(((CheckBoxPreference) activity.findPreference("cron.sound.news")).isChecked());
        assertTrue(((CheckBoxPreference) activity.findPreference("cron.sound.alerts")).isChecked());
        ((CheckBoxPreference) activity.findPreference("cron.statusBar.news")).setChecked(false);

        // The save intent carries the type list, and running the service it names writes the
        // changed and default values to the default shared preferences.
        Intent save = leave();
        assertArrayEquals(new String[] { "news", "alerts" }, save.getStringArrayExtra("notificationTypes"));
        app.startService(save);
        Host.runStartedServices(app);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cron.statusBar.news", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cron.sound.alerts", false));
    }
}
