/*
 * Robolectric tests that drive the scheduler from end to end. They save a task's cron
 * configuration through ScheduledService, fire the alarm it sets and run the task, then check
 * notifications, database rows, log entries, retry alarms, boot and network-change rescheduling,
 * and auto-pause. TestTask gives each run a result the test chooses, and its static fields report
 * back what happened during the run. Every helper calls startService and then
 * Host.runStartedServices, so the service has finished before anything is asserted. setUp deletes
 * the database file and resets TestTask, so no rows, counts or results carry from one test into
 * the next.
 */
package com.taldetra.mob.android.scheduler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import com.taldetra.mob.android.scheduler.cron.Predictor;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.db.TestDb;
import com.taldetra.mob.android.scheduler.db.model.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulerManagerTest {

    /**
     * Minute 0 of every second hour from 8 through 20, which gives 8, 10, … 20 each day. Tests
     * compare alarm times with Predictor's next match for this same string, so they hold at
     * whatever time they run.
     */
    static final String CRON = "0 8-20/2 * * *";

    /**
     * The tests' own task: one notification, and the status and retry policy the test sets.
     */
    public static class TestTask implements Task {
        /**
         * The scheduler only receives the class name (TASK), so the test never holds the running
         * instance; these static fields carry the run count, the wake-lock state and the result in
         * and out.
         */
        static int runs;
        static boolean awake;
        static TaskResult result;

        public TaskResult doWork(ContextWrapper context) {
            runs++;
            // Records whether the wake lock is held while doWork runs;
            // runNowStartsTheServiceUnderTheWakeLock checks this value after the service has
            // finished.
            awake = WakefulIntentService.lockStatic.isHeld();
            return result;
        }

        public String getTitle() {
            return "Test Task";
        }

        public String getId() {
            return "test-task";
        }
    }

    static final String TASK = TestTask.class.getName();

    private Application app;
    private SharedPreferences prefs;
    private final SchedulerManager manager = SchedulerManager.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestDb.reset(app);
        TestTask.runs = 0;
        // The default result is status 0, which the network test treats as a good run.
        // failedRunsRetryAsTheirPolicySays swaps in status 1 results.
        TestTask.result = result(0, TaskResult.RetryPolicy.WAIT_EXPONENTIAL);
    }

    private static TaskResult result(int status, TaskResult.RetryPolicy retry) {
        TaskResult r = new TaskResult();
        r.setStatus(status);
        r.setRetry(retry);
        // Each result carries exactly one message, which is why the run tests expect exactly one
        // posted notification and one history row.
        r.addMessage(new NotificationMessage("Test title", "Test text"));
        return r;
    }

    /**
     * Sends a "save" intent with the task class, the cron and three display options, then runs the
     * service at once. savingAConfiguration checks that the options land in the default
     * preferences and that an enabled task gets an alarm.
     */
    private void store(String cron, boolean enabled) {
        Intent save = new Intent(app, ScheduledService.class);
        save.putExtra("save", true);
        save.putExtra("task.class", TASK);
        save.putExtra("cron", cron);
        save.putExtra("cron.enabled", enabled);
        save.putExtra("cron.statusBar", true);
        save.putExtra("cron.vibrate", true);
        save.putExtra("cron.led", false);
        app.startService(save);
        Host.runStartedServices(app);
    }

    /**
     * Reads the intent inside the PendingIntent of the next scheduled alarm; this is how the tests
     * see which task class, cron and retry count the alarm will carry.
     */
    private Intent alarmIntent() {
        return shadowOf(Host.nextAlarm(app).operation).getSavedIntent();
    }

    /**
     * Cancels every scheduled alarm, so a later nextAlarm only sees an alarm set by the steps that
     * follow.
     */
    private void clearAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            am.cancel(alarm.operation);
        }
    }

    /**
     * Builds the same run intent that an alarm carries (taskClass, cron, retryCount), so a retry
     * can be started with any count without waiting for an alarm.
     */
    private void runWithRetryCount(int retryCount) {
        Intent run = new Intent(app, ScheduledService.class);
        run.putExtra("taskClass", TASK);
        run.putExtra("cron", CRON);
        run.putExtra("retryCount", retryCount);
        app.startService(run);
        Host.runStartedServices(app);
    }

    private void runAndAssertRetry(int retryCount, long delay, int nextRetryCount) {
        long before = System.currentTimeMillis();
        runWithRetryCount(retryCount);
        long at = Host.nextAlarm(app).triggerAtTime;
        // The alarm must fall between the start time plus the delay and the end time plus the
        // delay, which allows for the time the run itself took.
        assertTrue(at >= before + delay && at <= System.currentTimeMillis() + delay);
        assertEquals(nextRetryCount, alarmIntent().getIntExtra("retryCount", -1));
    }

    @Test
    public void savingAConfigurationStoresItsOptionsAndSetsTheAlarm() {
        store(CRON, true);

        assertTrue(prefs.getBoolean("cron.statusBar", false));
        assertTrue(prefs.getBoolean("cron.vibrate", false));
        assertFalse(prefs.getBoolean("cron.led", true));
        assertFalse(prefs.contains("cron.sound"));
        assertEquals(CRON, manager.loadTask(app, TASK).cron);
        ShadowAlarmManager.ScheduledAlarm alarm = Host.nextAlarm(app);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(new Predictor(CRON).nextMatchingTime(), alarm.triggerAtTime);
        assertEquals(TASK, alarmIntent().getStringExtra("taskClass"));
        assertEquals(CRON, alarmIntent().getStringExtra("cron"));
        assertEquals(0, alarmIntent().getIntExtra("retryCount", -1));
        // Saving must leave exactly one alarm, not one alarm per save.
        assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void aScheduledRunPostsSavesAndSchedulesTheNext() {
        TestTask.result.getMessages().get(0).setBgColor("336699");
        store(CRON, true);
        // Firing the alarm consumes it, so no alarm exists until the service run schedules the
        // next one.
        Host.fireNextAlarm(app);
        assertNull(Host.nextAlarm(app));

        assertEquals(1, Host.runStartedServices(app));

        assertEquals(1, TestTask.runs);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // The message colour "336699" is given full opacity and becomes 0xff336699 as the
        // background of the notification's content view.
        assertEquals(0xff336699, ((ColorDrawable) shown.contentView.apply(app, null).getBackground()).getColor());
        assertEquals("Test title", Notification.loadNotifications(MigrableSQLiteHelper.getReadableDb(app)).get(0).getTitle());
        assertEquals("test-task", Logger.loadLog(app).get(0).taskName);
        assertEquals(new Predictor(CRON).nextMatchingTime(), Host.nextAlarm(app).triggerAtTime);
    }

    @Test
    public void runNowStartsTheServiceUnderTheWakeLock() {
        store(CRON, true);
        // runNow is called with the task's class, not its name; the wake lock must be held inside
        // doWork and released once the service is done.
        manager.runNow(app, TestTask.class, 0);

        assertEquals(1, Host.runStartedServices(app));

        assertEquals(1, TestTask.runs);
        assertTrue(TestTask.awake);
        assertFalse(WakefulIntentService.lockStatic.isHeld());
    }

    @Test
    public void bootSchedulesTheStoredEnabledTasksAgain() {
        store(CRON, true);
        // Clearing the alarms puts the app in the state after a reboot; the boot broadcast is
        // delivered on the main looper, so that looper is idled before the check.
        clearAlarms();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(TASK, alarmIntent().getStringExtra("taskClass"));
    }

    @Test
    public void theNetworkBackRunsAgainTheTasksWhoseLastRunFailed() {
        store(CRON, true);
        // The stored network state is reset to "unknown" before each broadcast, so both broadcasts
        // are handled from the same starting state.
        prefs.edit().putString("app_network_state", "unknown").commit();
        manager.notifyOk(app, TASK, 1000);
        // The error at 2000 comes after the success at 1000, so the task's last run counts as
        // failed and the network change runs it again.
        manager.notifyError(app, TASK, 2000);

        new NetworkChangeReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));

        assertEquals(1, Host.runStartedServices(app));
        assertEquals(1, TestTask.runs);
        // the run went well: the next time the network comes back nothing runs
        prefs.edit().putString("app_network_state", "unknown").commit();
        new NetworkChangeReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(0, Host.runStartedServices(app));
    }

    @Test
    public void failedRunsRetryAsTheirPolicySays() {
        store(CRON, true);
        clearAlarms();

        TestTask.result = result(1, TaskResult.RetryPolicy.WAIT_FIX);
        // With WAIT_FIX, a failure at retry count 3 is retried 5 minutes later and the count goes
        // back to 0.
        runAndAssertRetry(3, 5 * 60 * 1000, 0);

        TestTask.result = result(1, TaskResult.RetryPolicy.WAIT_EXPONENTIAL);
        // With WAIT_EXPONENTIAL, count 3 waits 8 minutes and passes on count 4. Count 20 waits
        // only MAX_RETRY_DELAY_MILLIS, yet the count still rises to 21.
        runAndAssertRetry(3, 8 * 60 * 1000, 4);
        runAndAssertRetry(20, ScheduledService.MAX_RETRY_DELAY_MILLIS, 21);

        TestTask.result = result(1, TaskResult.RetryPolicy.CONTINUE_NO_RETRY);
        runWithRetryCount(0);
        // CONTINUE_NO_RETRY schedules no retry: the next alarm falls at the cron's regular time,
        // and the failure is still recorded under the task's lastError preference.
        assertEquals(new Predictor(CRON).nextMatchingTime(), Host.nextAlarm(app).triggerAtTime);
        assertTrue(prefs.getLong("taldetra.scheduler.task." + TASK + ".lastError", 0) > 0);

        clearAlarms();
        TestTask.result = result(1, TaskResult.RetryPolicy.ABORT);
        runWithRetryCount(0);
        // ABORT leaves no alarm at all.
        assertNull(Host.nextAlarm(app));
    }

    @Test
    public void aDisabledTaskHasNoAlarm() {
        store(CRON, true);
        // Saving the same task again with enabled set to false removes its alarm, and a direct run
        // of the disabled task does not schedule another.
        store(CRON, false);

        assertNull(Host.nextAlarm(app));
        assertFalse(manager.loadTask(app, TASK).isEnabled());
        runWithRetryCount(0);
        assertNull(Host.nextAlarm(app));
    }

    @Test
    public void aTaskPausesWithoutAppSessionsAndRestartsWithTheNext() {
        store(CRON, true);
        ScheduledTask task = manager.loadTask(app, TASK);
        task.setAutoPauseHours(2);
        // With auto-pause at 2 hours and the last app session 3 hours ago, scheduleNext marks the
        // task paused instead of setting an alarm.
        prefs.edit().putLong("taldetra.analytics.sessionts", System.currentTimeMillis() - 3 * 3600 * 1000L).commit();
        manager.scheduleNext(app, task, 0);

        assertTrue(manager.loadTask(app, TASK).paused);
        assertNull(Host.nextAlarm(app));

        prefs.edit().putLong("taldetra.analytics.sessionts", System.currentTimeMillis()).commit();
        // A fresh session timestamp lets restartPaused clear the pause and schedule the cron's
        // next time again.
        manager.restartPaused(app);

        assertFalse(manager.loadTask(app, TASK).paused);
        assertEquals(new Predictor(CRON).nextMatchingTime(), Host.nextAlarm(app).triggerAtTime);
    }
}
