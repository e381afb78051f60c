/*
 * Robolectric tests for RssReaderTask running under the scheduler. setUp schedules the task on the
 * two-hourly cron. Each test points the task at a feed, either a test resource or a temporary file
 * built by feed(), then fires the alarm and runs the service. They check the posted notifications,
 * the stored history, and the "rssreader.lastitem" marker that stops a second run from reporting
 * the same items again.
 */
package com.taldetra.mob.android.scheduler.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.Host;
import com.taldetra.mob.android.scheduler.ScheduledTask;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.db.TestDb;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestDb.reset(app);
        // The database is reset first; the task is then scheduled directly, so fireNextAlarm in
        // each test has an alarm to fire.
        SchedulerManager.getInstance().scheduleNext(app, new ScheduledTask(RssReaderTask.class.getName(), "0 8-20/2 * * *", false), 0);
    }

    private String feed(String items) throws Exception {
        File f = folder.newFile();
        // Wraps the given items in an RSS 2.0 channel titled "Local News" and returns a file URI,
        // which the task reads as its feed address.
        Files.write(f.toPath(), ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local News</title>"
                + "<link>http://127.0.0.1/news</link>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    /**
     * Fires the alarm and runs the started service; the returned list holds every notification
     * posted so far in the test, not only the last run's.
     */
    private List<Notification> scheduledRun() {
        Host.fireNextAlarm(app);
        Host.runStartedServices(app);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<com.taldetra.mob.android.scheduler.db.model.Notification> history() {
        return com.taldetra.mob.android.scheduler.db.model.Notification.loadNotifications(MigrableSQLiteHelper.getReadableDb(app));
    }

    @Test
    public void aFeedWithTwoNewItemsGivesOneSummaryAndASecondRunNothing() throws Exception {
        RssReaderTask.setRssUrl(app, getClass().getResource("/feed.xml").toString());

        List<Notification> posted = scheduledRun();

        assertEquals(1, posted.size());
        // Two new items give one summary whose title is the channel title plus the count, "Example
        // News - 2 new".
        assertEquals("Example News - 2 new", history().get(0).getTitle());
        scheduledRun();
        // The second run finds no new items, so the history stays at one row.
        assertEquals(1, history().size());
    }

    @Test
    public void oneNewItemOpensItsStory() throws Exception {
        RssReaderTask.setRssUrl(app, feed("<item><guid>a1</guid><title>Only story</title><link>http://127.0.0.1/a1</link></item>"));

        Notification n = scheduledRun().get(0);

        // The notification's intent carries the story's view intent as the "message.intent" extra,
        // and the item's guid a1 becomes the last-item marker.
        Intent story = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra("message.intent");
        assertEquals(Intent.ACTION_VIEW, story.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/a1"), story.getData());
        assertEquals("a1", PreferenceManager.getDefaultSharedPreferences(app).getString("rssreader.lastitem", null));
    }

    @Test
    public void anItemWithoutGuidIsKnownByDateAndLink() throws Exception {
        String item = "<item><title>No guid</title><link>http://127.0.0.1/b</link><pubDate>Thu, 17 Dec 2026 10:00:00 +0000</pubDate></item>";
        RssReaderTask.setRssUrl(app, feed(item));

        assertEquals(1, scheduledRun().size());

        // With no guid, the marker is the item's pubDate in epoch milliseconds followed by its
        // link; the second run then adds nothing to the history.
        assertEquals("1797501600000http://127.0.0.1/b", PreferenceManager.getDefaultSharedPreferences(app).getString("rssreader.lastitem", null));
        scheduledRun();
        assertEquals(1, history().size());
    }

    @Test
    public void noFeedUrlGivesNoMessage() {
        // With no feed URL set, a run posts nothing.
        assertEquals(0, scheduledRun().size());
    }
}
