package com.taldetra.mob.android.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;
import com.taldetra.mob.android.scheduler.analytics.SchedulerConstants;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * BroadcastReceiver to receive events.<br>
 * <br>
 */

public class SchedulerReceiver extends BroadcastReceiver {

	/**
	 * BroadcastReceiver to wake up the ScheduledService when necessary.
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("taldetra-scheduler", "Intent Received : " + intent.getAction());
		String intentAction = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
			Log.i("taldetra-scheduler", "starting OnBootReceiver " + intent.getAction());
			// save current time in prefs
			AnalyticsManager.saveTimeInfoInPreferences(context, true);
			SchedulerManager.getInstance().restartAll(context);
		} else if (Intent.ACTION_TIME_CHANGED.equals(intentAction) ||
				Intent.ACTION_TIMEZONE_CHANGED.equals(intentAction) ||
				Intent.ACTION_DATE_CHANGED.equals(intentAction)) {
			// if the user manually changes the system time of the device, this is called.
			// I need to change install timestamp and all others reference timestamps
			Log.e("* SchedulerReceiver", "Time Change? " + intentAction);
			long currentTimeMillis = System.currentTimeMillis(); 
			long elapsedRealtime = SystemClock.elapsedRealtime(); 

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long currentTimeMillisOnBoot = prefs.getLong(SchedulerConstants.PREFS_CURRENT_TIME_MS_ON_BOOT, 0);
			long elapsedRealtimeOnBoot = prefs.getLong(SchedulerConstants.PREFS_ELAPSED_TIME_MS_ON_BOOT, 0);
			if (currentTimeMillisOnBoot == 0) {
				return;
			}
			// save on prefs new timeinfo
			AnalyticsManager.saveTimeInfoInPreferences(context, true);
			// time elapsed for this device from last boot
			long elapsedTime = elapsedRealtime - elapsedRealtimeOnBoot;
			// remember prev currentTimeMillis
			currentTimeMillisOnBoot += elapsedTime;
			long millisDifference = currentTimeMillis - currentTimeMillisOnBoot;
			// now I have to change ALL persisted timestamps !!!
			long originalInstallDayTs = prefs.getLong(SchedulerConstants.PREFS_APP_INSTALL_TS_KEY, 0);
			long originalLastOpenDayTs = prefs.getLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, 0);
			if (originalInstallDayTs != 0) {
				SharedPreferences.Editor editPrefs = prefs.edit();
				editPrefs.putLong(SchedulerConstants.PREFS_APP_INSTALL_TS_KEY, originalInstallDayTs + millisDifference);
				editPrefs.putLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, originalLastOpenDayTs + millisDifference);
				editPrefs.commit();
			}

		} else {
			// the intent is from a scheduled task
			String taskId = intent.getStringExtra("message.task.id");
			if (taskId != null) {
				// click on a notification!
				AnalyticsManager.onNotificationClicked(context, taskId);
				Intent startActivityIntent = intent.getParcelableExtra("message.intent");
				if (startActivityIntent != null) {
					if (!"taldetra-scheduler.nothing".equals(startActivityIntent.getAction()) ) {
						startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(startActivityIntent);
					}
				} else {
					Log.i("taldetra-scheduler", "Nothing to do with this notification");
				}
			} else {
				WakefulIntentService.acquireStaticLock(context);
				Intent startIntent = new Intent(context, ScheduledService.class);
				startIntent.putExtras(intent.getExtras());
				context.startService(startIntent);
			}
		}
	}

}
