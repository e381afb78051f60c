package com.taldetra.mob.android.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.SchedulerConstants;
import com.taldetra.mob.android.scheduler.cron.Predictor;
import com.taldetra.mob.android.scheduler.ui.SchedulerPreferenceActivity;

import java.util.Date;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * Saves the scheduled tasks (in the default SharedPreferences, with the rest of the scheduler's
 * settings) and sets, replaces and cancels their alarms.<br>
 * <br>
 */
public class SchedulerManager {

	/**
	 * The request code NotificationHistoryActivity.onActivityResult checks
	 */
	public static final int CONFIGURATION_REQUEST_CODE = 919817235;

	private static final String PREFS_TASKS_KEY = "taldetra.scheduler.tasks";
	private static final String PREFS_TASK_PREFIX_KEY = "taldetra.scheduler.task.";
	private static final String[] NOTIFICATION_OPTIONS = { "cron.statusBar", "cron.vibrate", "cron.led", "cron.sound" };

	private static final SchedulerManager instance = new SchedulerManager();

	public static SchedulerManager getInstance() {
		return instance;
	}

	/**
	 * Stores the options and the task that SchedulerPreferenceActivity sends, and schedules the
	 * task, or cancels its alarm when it is disabled.
	 */
	public void handleConfigurationResult(Context ctx, Intent intent) {
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		String[] notificationTypes = intent.getStringArrayExtra("notificationTypes");
		for (String option : NOTIFICATION_OPTIONS) {
			if (notificationTypes == null) {
				putOption(editPrefs, intent, option);
			} else {
				for (String type : notificationTypes) {
					putOption(editPrefs, intent, option + "." + type);
				}
			}
		}
		editPrefs.commit();

		String className = intent.getStringExtra("task.class");
		ScheduledTask task = loadTask(ctx, className);
		if (task == null) {
			task = new ScheduledTask(className, null, false);
		}
		task.cron = intent.getStringExtra("cron");
		task.setEnabled(intent.getBooleanExtra("cron.enabled", true));
		scheduleNext(ctx, task, 0);
	}

	private static void putOption(SharedPreferences.Editor editPrefs, Intent intent, String key) {
		if (intent.hasExtra(key)) {
			editPrefs.putBoolean(key, intent.getBooleanExtra(key, false));
		}
	}

	/**
	 * The stored task, or null when className was never stored.
	 */
	public ScheduledTask loadTask(Context ctx, String className) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = PREFS_TASK_PREFIX_KEY + className;
		if (!prefs.contains(key + ".cron")) {
			return null;
		}
		ScheduledTask task = new ScheduledTask(className, prefs.getString(key + ".cron", null), false);
		task.setEnabled(prefs.getBoolean(key + ".enabled", true));
		task.paused = prefs.getBoolean(key + ".paused", false);
		task.setAutoPauseHours(prefs.getInt(key + ".autoPauseHours", 0));
		return task;
	}

	private void saveTask(Context ctx, ScheduledTask task) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String key = PREFS_TASK_PREFIX_KEY + task.taskClassName;
		SharedPreferences.Editor editPrefs = prefs.edit();
		if (!prefs.contains(key + ".cron")) {
			editPrefs.putString(PREFS_TASKS_KEY, prefs.getString(PREFS_TASKS_KEY, "") + ";" + task.taskClassName);
		}
		editPrefs.putString(key + ".cron", task.cron);
		editPrefs.putBoolean(key + ".enabled", task.isEnabled());
		editPrefs.putBoolean(key + ".paused", task.paused);
		editPrefs.putInt(key + ".autoPauseHours", task.getAutoPauseHours());
		editPrefs.commit();
	}

	/**
	 * Stores the task and sets its alarm at the next time its cron matches. A disabled task has its
	 * alarm cancelled; a task with autoPauseHours above 0 whose app has had no session for that many
	 * hours is marked paused instead, until restartPaused.
	 */
	public void scheduleNext(Context ctx, ScheduledTask task, int retryCount) {
		if (task == null) {
			return;
		}
		long lastSession = PreferenceManager.getDefaultSharedPreferences(ctx).getLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, 0);
		task.paused = task.getAutoPauseHours() > 0
				&& System.currentTimeMillis() - lastSession > task.getAutoPauseHours() * 3600000L;
		saveTask(ctx, task);
		if (!task.isEnabled() || task.paused) {
			Log.i("taldetra-scheduler", "not scheduling [" + task.taskClassName + "] enabled [" + task.isEnabled() + "] paused [" + task.paused + "]");
			getAlarmManager(ctx).cancel(getAlarmIntent(ctx, task.taskClassName, task.cron, retryCount));
			return;
		}
		setAlarm(ctx, task.taskClassName, task.cron, new Predictor(task.cron).nextMatchingTime(), retryCount);
	}

	public void scheduleRetry(Context ctx, String className, String cron, long delayMillis, int retryCount) {
		setAlarm(ctx, className, cron, System.currentTimeMillis() + delayMillis, retryCount);
	}

	private void setAlarm(Context ctx, String className, String cron, long time, int retryCount) {
		Log.i("taldetra-scheduler", "next run of [" + className + "] at " + new Date(time) + " retry [" + retryCount + "]");
		getAlarmManager(ctx).set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(ctx, className, cron, retryCount));
	}

	private static AlarmManager getAlarmManager(Context ctx) {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * One pending intent per task: the action names the task, so a new alarm replaces the old one.
	 */
	private static PendingIntent getAlarmIntent(Context ctx, String className, String cron, int retryCount) {
		Intent intent = new Intent(ctx, SchedulerReceiver.class);
		intent.setAction("taldetra.run." + className);
		intent.putExtra("taskClass", className);
		intent.putExtra("cron", cron);
		intent.putExtra("retryCount", retryCount);
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Starts ScheduledService at once for the task, the way SchedulerReceiver does on an alarm.
	 */
	public void runNow(Context ctx, Class<? extends Task> taskClass, int retryCount) {
		ScheduledTask task = loadTask(ctx, taskClass.getName());
		runNow(ctx, taskClass.getName(), task == null ? null : task.cron, retryCount);
	}

	private void runNow(Context ctx, String className, String cron, int retryCount) {
		WakefulIntentService.acquireStaticLock(ctx);
		Intent intent = new Intent(ctx, ScheduledService.class);
		intent.putExtra("taskClass", className);
		intent.putExtra("cron", cron);
		intent.putExtra("retryCount", retryCount);
		ctx.startService(intent);
	}

	public void startConfigurationActivity(Activity activity, Class<? extends Task> taskClass) {
		Intent intent = new Intent(activity, SchedulerPreferenceActivity.class);
		intent.putExtra("task.class", taskClass.getName());
		try {
			intent.putExtra("task.name", taskClass.newInstance().getTitle());
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Cannot create [" + taskClass.getName() + "]", e);
		}
		ScheduledTask task = loadTask(activity, taskClass.getName());
		if (task != null) {
			intent.putExtra("cron", task.cron);
			intent.putExtra("cron.enabled", task.isEnabled());
		}
		activity.startActivityForResult(intent, CONFIGURATION_REQUEST_CODE);
	}

	private String[] getTaskClassNames(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREFS_TASKS_KEY, "").split(";");
	}

	/**
	 * Schedules every stored enabled task again (after a boot the alarms are gone).
	 */
	public void restartAll(Context ctx) {
		for (String className : getTaskClassNames(ctx)) {
			ScheduledTask task = loadTask(ctx, className);
			if (task != null && task.isEnabled()) {
				scheduleNext(ctx, task, 0);
			}
		}
	}

	public void notifyOk(Context ctx, String className, long time) {
		putLong(ctx, PREFS_TASK_PREFIX_KEY + className + ".lastOk", time);
	}

	public void notifyError(Context ctx, String className, long time) {
		putLong(ctx, PREFS_TASK_PREFIX_KEY + className + ".lastError", time);
	}

	private static void putLong(Context ctx, String key, long value) {
		SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editPrefs.putLong(key, value);
		editPrefs.commit();
	}

	/**
	 * Runs again at once each stored enabled task whose last run failed.
	 */
	public void reScheduleNetworkTasks(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		for (String className : getTaskClassNames(ctx)) {
			ScheduledTask task = loadTask(ctx, className);
			String key = PREFS_TASK_PREFIX_KEY + className;
			if (task != null && task.isEnabled() && prefs.getLong(key + ".lastError", 0) > prefs.getLong(key + ".lastOk", 0)) {
				runNow(ctx, className, task.cron, 0);
			}
		}
	}

	/**
	 * Unmarks each paused task and schedules it again.
	 */
	public void restartPaused(Context ctx) {
		for (String className : getTaskClassNames(ctx)) {
			ScheduledTask task = loadTask(ctx, className);
			if (task != null && task.paused) {
				scheduleNext(ctx, task, 0);
			}
		}
	}
}
