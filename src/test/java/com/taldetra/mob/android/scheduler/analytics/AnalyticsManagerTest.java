/*
 * Robolectric tests for analytics. They cover how onOpenApp classifies an open (first time,
 * upgrade, old session, new session), tracks sent over HTTP, goal counters sent with a later
 * track, resending a failed track, user parameters, and the shared HTTP client. setUp clears
 * AnalyticsManager's static state, picks a free port and points the "Scheduler.Analytics.host"
 * metadata at it. startTracker runs stubs/TrackerStub.java on that port, which writes what it
 * receives to a temporary file that received() reads line by line. Tracks are sent on
 * AnalyticsManager.tpe, so assertions first wait on that executor through drain.
 */
package com.taldetra.mob.android.scheduler.analytics;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.Host;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private Process tracker;
    private File tracks;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // These static fields outlive a test in the same JVM; resetting them clears the flush time
        // and the cached goal and user-parameter key lists.
        AnalyticsManager.lastElapsedFlushTs = 0;
        AnalyticsManager.goalsKeys = null;
        AnalyticsManager.userParamsKeys = null;
        // Binding port 0 lets the system pick a free port; the socket closes at once so the
        // tracker process can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        tracks = folder.newFile();
        Host.setMetaData(app, "Scheduler.Analytics.host", "http://127.0.0.1:" + port);
    }

    @After
    public void tearDown() throws Exception {
        drain();
        if (tracker != null) {
            tracker.destroy();
        }
    }

    /**
     * Starts the stand-in of stubs/ on the port the setting points at.
     */
    private void startTracker() throws Exception {
        String java = System.getProperty("java.home") + "/bin/java";
        // Runs the single-file source with the same Java installation as the tests, passing the
        // port and the output file; inheritIO shows its output in the test log.
        tracker = new ProcessBuilder(java, "stubs/TrackerStub.java", "" + port, tracks.getPath()).inheritIO().start();
        // Tries to connect up to 300 times, 100 ms apart, so the tracker has about 30 seconds to
        // start listening.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        fail("the tracker stand-in did not start");
    }

    /**
     * Waits for the tracks queued so far, and for those they queued.
     */
    private static void drain() throws Exception {
        // Each get() returns once the empty task has run. The second round is there for tasks that
        // the first-round tasks queued.
        for (int i = 0; i < 2; i++) {
            AnalyticsManager.tpe.submit(new Runnable() {
                public void run() {
                }
            }).get();
        }
    }

    private List<String> received() throws Exception {
        drain();
        return Files.readAllLines(tracks.toPath());
    }

    @Test
    public void aFirstOpenReachesTheTrackerAndGoalsGoWithTheNextFlush() throws Exception {
        startTracker();

        assertEquals(AnalyticsManager.OPEN_APP_FIRST_TIME, AnalyticsManager.onOpenApp(app));

        List<String> lines = received();
        assertEquals(1, lines.size());
        // A first open sends one track with day=0, the package name as appId, and getAppId as
        // userId.
        assertTrue(lines.get(0), lines.get(0).contains("day=0,"));
        assertTrue(lines.get(0).contains("appId=" + app.getPackageName()));
        assertTrue(lines.get(0).contains("userId=" + AnalyticsManager.getAppId(app)));

        // The clock moves four minutes before the notification event. That event's track carries
        // goals=not-rss-reader:1, and the stored counter goes back to 0.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        AnalyticsManager.onNotificationCreated(app, "rss-reader");

        lines = received();
        assertEquals(2, lines.size());
        assertTrue(lines.get(1), lines.get(1).contains("goals=not-rss-reader:1"));
        assertEquals(0, prefs.getInt("taldetra.analytics.goal.not-rss-reader", -1));
    }

    @Test
    public void upgradeAndNewSessionResults() throws Exception {
        prefs.edit().putString("taldetra.analytics.appid", "known-user")
                .putString("taldetra.analytics.appversion.current", "0.5")
                .putLong("taldetra.analytics.sessionts", System.currentTimeMillis()).commit();
        // Stored version 0.5 with a recent session counts as an upgrade, and the stored version
        // becomes 0.6.
        assertEquals(AnalyticsManager.OPEN_APP_UPGRADE, AnalyticsManager.onOpenApp(app));
        assertEquals("0.6", prefs.getString("taldetra.analytics.appversion.current", null));

        assertEquals(AnalyticsManager.OPEN_APP_OLD_SESSION, AnalyticsManager.onOpenApp(app));

        // A session timestamp 31 minutes old makes the next open a new session, while an immediate
        // reopen counted as an old session.
        prefs.edit().putLong("taldetra.analytics.sessionts", System.currentTimeMillis() - 31 * 60000).commit();
        assertEquals(AnalyticsManager.OPEN_APP_NEW_SESSION, AnalyticsManager.onOpenApp(app));
    }

    @Test
    public void aFailedTrackIsSentAgainOnTheNextSession() throws Exception {
        AnalyticsManager.onOpenApp(app);
        drain();
        // No tracker is running yet, so the send fails and "lasTrack" keeps the value "first"
        // until a later session.
        assertEquals("first", prefs.getString("taldetra.analytics.lasTrack", null));

        startTracker();
        // two days later: only the retry marker makes it a first-open track
        long now = System.currentTimeMillis();
        // Install two days ago and last session one day ago would make a plain new-session open.
        // The pending marker makes the track a day=0 first-open track, and the marker is then
        // removed.
        prefs.edit().putLong("taldetra.analytics.installts", now - 2 * 86400000L)
                .putLong("taldetra.analytics.sessionts", now - 86400000L).commit();
        assertEquals(AnalyticsManager.OPEN_APP_NEW_SESSION, AnalyticsManager.onOpenApp(app));

        List<String> lines = received();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("day=0,"));
        assertFalse(prefs.contains("taldetra.analytics.lasTrack"));
    }

    @Test
    public void tracksShareOneClientAndEachAnswerFreesItsConnection() throws Exception {
        startTracker();
        String url = "http://127.0.0.1:" + port + "/api/json/track";
        // An unknown path under the tracker answers 404, while the track path answers 200 on each
        // of the two requests, whose answers are left unread.
        assertEquals(404, HttpUtils.http(app, "app", "user", true, false, url + "/other").status);
        for (int i = 0; i < 2; i++) {
            // as sendData asks: the answer of a track is not read
            assertEquals(200, HttpUtils.http(app, "app", "user", true, true, url).status);
        }
        // getAndroidClient returns the same instance each time.
        assertSame(HttpUtils.getAndroidClient(), HttpUtils.getAndroidClient());
    }

    @Test
    public void userParametersGoInTheTrack() throws Exception {
        startTracker();
        // Parameters stored with setUserParam travel in the open track as userParam=plan:gold.
        AnalyticsManager.setUserParam(prefs, "plan", "gold");

        AnalyticsManager.onOpenApp(app);

        assertTrue(received().get(0).contains("userParam=plan:gold"));
    }
}
