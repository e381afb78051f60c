/*
 * Checks the run log that Logger keeps. Entries come back newest first, with a "Log Reset" entry
 * at the oldest end, and the log starts over once its creation time is more than 21 days old.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;

import android.app.Application;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void runsAreLoggedNewestFirstAfterAReset() {
        // The arguments are name, start, end, status and count, as the assertions read them back;
        // duration is end minus start, so 2100 - 2000 = 100.
        Logger.log(app, "first", 1000, 1500, 0, 2);
        Logger.log(app, "second", 2000, 2100, 1, 0);

        List<Logger.Entry> log = Logger.loadLog(app);

        assertEquals(3, log.size());
        assertEquals("second", log.get(0).taskName);
        assertEquals(100, log.get(0).duration);
        assertEquals(1, log.get(0).status);
        assertEquals("first", log.get(1).taskName);
        assertEquals(2, log.get(1).num);
        assertEquals("Log Reset", log.get(2).taskName);
    }

    @Test
    public void theLogIsResetAfter21Days() {
        Logger.log(app, "old", 1000, 1500, 0, 0);
        // Backdating the creation time by 22 days pushes it past the 21-day limit, so the next log
        // call starts a fresh log.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("taldetra-scheduler.created", System.currentTimeMillis() - 22 * 24 * 3600 * 1000L).commit();

        Logger.log(app, "new", 2000, 2500, 0, 0);

        List<Logger.Entry> log = Logger.loadLog(app);
        assertEquals(2, log.size());
        assertEquals("new", log.get(0).taskName);

        // After deleteLog, only the reset entry is read back.
        Logger.deleteLog(app);
        assertEquals("Log Reset", Logger.loadLog(app).get(0).taskName);
        assertEquals(1, Logger.loadLog(app).size());
    }
}
