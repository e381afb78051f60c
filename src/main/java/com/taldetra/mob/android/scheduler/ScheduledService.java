/*
 * Runs one scheduled task inside a wakeful service pass and turns its result into status-bar
 * notifications, history rows and the next schedule. The task class name and cron pattern come
 * from the intent; the class is built by reflection and its doWork result drives everything after
 * it. Each message is given per-type preference overrides, saved to history, and posted with a
 * click PendingIntent aimed at SchedulerReceiver. Error results can schedule a retry and return
 * early. Otherwise the task's next run is scheduled and end broadcasts go out, including after a
 * caught exception.
 */
package com.taldetra.mob.android.scheduler;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.taldetra.mob.android.scheduler.analytics.AnalyticsManager;
import com.taldetra.mob.android.scheduler.db.MigrableSQLiteHelper;
import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;
import com.taldetra.mob.android.scheduler.ui.TimeUtils;

/**
 * TaldeTra Mobile Scheduler Notifications.<br>
 * <br>
 * Service that runs a scheduled task and displays the notification.<br>
 * <br>
 */



public class ScheduledService extends WakefulIntentService {

	/**
	 * 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int, so the product does not
	 * overflow before widening to long. It caps the exponential retry delay.
	 */
	static final long MAX_RETRY_DELAY_MILLIS = 7 * 24 * 60 * 60 * 1000; // 1 wk

	public ScheduledService(String name) {
		super(name);		
	}
	public ScheduledService() {
		super(ScheduledService.class.getName());		
	}

	/**
	 * Assigned only when a result has messages. saveNotificationElementForHistory reads it to
	 * decide whether rows are written.
	 */
	private boolean saveNotificationFlag = false;

	@Override
	protected void doWakefulWork(Intent intent) {
		// A "save" intent only hands the configuration result to SchedulerManager. No task runs,
		// and nothing is rescheduled.
		if (intent.getBooleanExtra("save", false)) {
			SchedulerManager.getInstance().handleConfigurationResult(this, intent);
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		SQLiteDatabase db = null;
		// Both values are read before the try because the rescheduling after it needs them even
		// when the task fails.
		String taskClassName = intent.getExtras().getString("taskClass");
		String cron = intent.getExtras().getString("cron");
		Log.i("taldetra-scheduler", "Ready to run [" + taskClassName + "] with cron [" + cron + "]");

		try {
			// The database must exist and be writable before the loop, since history saving and
			// the autoclean below both use this handle.
			MigrableSQLiteHelper.createFirstTime(this);
			db = MigrableSQLiteHelper.getWritableDb(this);
			sendBroadcast(new Intent("taldetra.start." + taskClassName));
			sendBroadcast(new Intent("taldetra.start.ANY"));
			long startTime = System.currentTimeMillis();
			// The class needs a public no-argument constructor. A missing class lands in the
			// ClassNotFoundException catch, and other reflection failures land in the generic one.
			Class<?> taskClass = Class.forName(taskClassName);
			Task task = (Task) taskClass.newInstance();
			TaskResult result = task.doWork(this);
			long endTime = System.currentTimeMillis();
			// Logging happens before the null check, so even a null result gets a log entry.
			Logger.log(this, task, startTime, endTime, result);
			// This return leaves the method, so a null result skips scheduleNext and the end
			// broadcasts.
			if (result == null) {
				Log.e("taldetra-scheduler", "null result on task [" + taskClassName + "] - aborted");
				return;
			}

			// Global defaults. Each message may override them through keys suffixed with its
			// notification type.
			boolean ledEnabledDefault = prefs.getBoolean("cron.led", true);
			boolean soundEnabledDefault = prefs.getBoolean("cron.sound", false);
			boolean vibrateEnabledDefault = prefs.getBoolean("cron.vibrate", false);
			boolean statusBarNotificationEnabledDefault = prefs.getBoolean("cron.statusBar", true);

			Log.d("taldetra-scheduler", "Task [" + taskClassName + "] done. Result [" + result.status + "] Messages [" + result.getMessages().size() + "]");

			if (result.getMessages() != null && result.getMessages().size() > 0) {
				saveNotificationFlag = MetaDataUtils.checkSchedulerActivity(this, "com.taldetra.mob.android.scheduler.ui.NotificationHistoryActivity");
			}

			for (NotificationMessage m : result.getMessages()) {

				// A group holding one element is shown as that element itself.
				if (m.getNotificationElements()!=null && m.getNotificationElements().size()==1) {
					m = m.getNotificationElements().get(0);
				}

				boolean ledEnabled = ledEnabledDefault;
				boolean soundEnabled = soundEnabledDefault;
				boolean vibrateEnabled = vibrateEnabledDefault;
				boolean statusBarNotificationEnabled = statusBarNotificationEnabledDefault;

				// For example, type "news" reads "cron.led.news", falling back to the global
				// "cron.led" value when the key is absent.
				if (m.notificationType != null && !"".equals(m.notificationType.trim())) {
					ledEnabled = prefs.getBoolean("cron.led." + m.notificationType, ledEnabledDefault);
					soundEnabled = prefs.getBoolean("cron.sound." + m.notificationType, soundEnabledDefault);
					vibrateEnabled = prefs.getBoolean("cron.vibrate." + m.notificationType, vibrateEnabledDefault);
					statusBarNotificationEnabled = prefs.getBoolean("cron.statusBar." + m.notificationType, statusBarNotificationEnabledDefault);
				}

				// A disabled type is neither saved to history nor posted.
				if (!statusBarNotificationEnabled) {
					Log.d("taldetra-scheduler", "Notification disabled. Type [" + m.notificationType + "] Msg [" + m.getNotificationPanelTitle() + "]");
					continue;
				}

				// The returned intent is what a click on this notification will launch, and it is
				// carried in the broadcast extras below.
				Intent intentToLaunch = saveNotificationForHistory(db, m);

				// getIdentifier returns 0 when the name is unknown. This system icon is used when
				// the message gives icon 0.
				final int defNotResource = Resources.getSystem().getIdentifier("stat_notify_error", "drawable", "android");

				final int icon = m.getNotificationIconResource() == 0 ? defNotResource : m.getNotificationIconResource();
				final Notification notification = new Notification(icon, m.getStatusBarMessage(), System.currentTimeMillis());

				// When getNotificationTypeSet() is 1, the message's own vibrate, LED and sound
				// flags replace the preference values.
				if (m.getNotificationTypeSet() == 1 ? m.isDoVibrate() : vibrateEnabled){
					notification.defaults |= Notification.DEFAULT_VIBRATE;
					notification.vibrate = new long[] { 100, 200 };
				}
				if (m.getNotificationTypeSet() == 1 ? m.isDoLed(): ledEnabled) {
					notification.ledARGB = m.ledColor;
					// The LED blinks 300 ms on and 2000 ms off in the message's ledColor.
					notification.ledOnMS = 300;
					notification.ledOffMS = 2000;
					notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				if (m.getNotificationTypeSet() == 1 ? m.isDoSound() : soundEnabled) {
					notification.sound = Uri.parse(m.sound);
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				if (m.number>0) {
					notification.number = m.number;
				}
				// This code is both the notification id and the PendingIntent request code. A
				// positive message id wins; otherwise the hash of the task class plus the
				// status-bar text is used, so a repeated identical message replaces the earlier
				// one.
				final int code = m.getNotificationId() > 0 ? m.getNotificationId() : (taskClassName + m.getStatusBarMessage()).hashCode();
				final Intent broadcastIntent = new Intent(this, SchedulerReceiver.class);
				broadcastIntent.putExtra("message.intent", intentToLaunch);
				broadcastIntent.putExtra("message.code", code);
				broadcastIntent.putExtra("message.title", m.getNotificationPanelTitle());
				// For example, task id "weather" with type "alert" becomes "weather-alert".
				// SchedulerReceiver treats any intent carrying message.task.id as a notification
				// click.
				String notificationId = task.getId();
				if (m.notificationType != null) { // we add notification type to distinguish between two equal notifications
					notificationId = notificationId + "-" + m.notificationType;
				}
				broadcastIntent.putExtra("message.task.id", notificationId);

				if (m.notificationClickIntentBundle!=null)
					broadcastIntent.putExtras(m.notificationClickIntentBundle);

				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code, so the
				// new extras are the ones delivered.
				final PendingIntent broadcastPendingIntent =PendingIntent.getBroadcast(this, code, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);

				notification.contentIntent = broadcastPendingIntent;
				final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// The custom layout is used only if the app ships a taldetra_notification layout.
				// The views are looked up by the names icon, title, text, time,
				// notification_container and notification_flag.
				int customLayout = getResources().getIdentifier("taldetra_notification", "layout", getPackageName());
				if (customLayout > 0) {
					RemoteViews contentView = new RemoteViews(getPackageName(), customLayout);
					contentView.setImageViewResource(getResources().getIdentifier("icon", "id", getPackageName()), icon);
					contentView.setTextViewText(getResources().getIdentifier("title", "id", getPackageName()),
							m.getNotificationPanelTitle());
					contentView.setTextViewText(getResources().getIdentifier("text", "id", getPackageName()),
							m.getNotificationPanelText());
					contentView.setTextViewText(getResources().getIdentifier("time", "id", getPackageName()),
							TimeUtils.formatTime(m.getTime(), this));
					// A missing "#" is added, so "FF0000" becomes "#FF0000". Color.parseColor
					// throws on malformed text, which the generic catch handles, and that ends the
					// message loop. A parsed value of 0 is not applied.
					if (m.bgColor != null && Compatibility.getInstance().getSdkInt() > 7 ) {
						if (!m.bgColor.startsWith("#")) {
							m.bgColor = "#" + m.bgColor;
						}
						int bgNotColorRes = Color.parseColor(m.bgColor);
						if (bgNotColorRes != 0) {
							contentView.setInt(getResources().getIdentifier("notification_container", "id", getPackageName()),
								"setBackgroundColor", bgNotColorRes);
						}
					}
					if (m.flagResource > 0) {
						contentView.setImageViewResource(getResources().getIdentifier("notification_flag", "id", getPackageName()),
								m.flagResource);
					} else { // no flag resource: hide the flag image
						// With no flag resource, the flag image is removed from the layout.
						contentView.setViewVisibility(getResources().getIdentifier("notification_flag", "id", getPackageName()), View.GONE);
					}
					notification.contentView = contentView;
				} else {
					Log.w("taldetra-scheduler",
					"Layout taldetra_notification.xml not found. Add it to your resources to use the advanced notification layout.");
					// This is the plain title and text layout used when the custom one is absent.
					notification.setLatestEventInfo(this, m.getNotificationPanelTitle(), m.getNotificationPanelText(),
							broadcastPendingIntent);
				}

				mNotificationManager.notify(code, notification);
				AnalyticsManager.onNotificationCreated(this, notificationId);
			}

			// NOTIFICATION HISTORY AUTOCLEAN
			int keepNotificationOfNDays = prefs.getInt("notificationHistoryActivity.notificationLimit", -1);

			// Cleanup runs after every successful task run, even one with no messages. The
			// preference's -1 default is passed through unchanged.
			com.taldetra.mob.android.scheduler.db.model.Notification.cleanNotifications(db, keepNotificationOfNDays);
			// END NOTIFICATION HISTORY AUTOCLEAN

			if (result.isError()) {
				Log.e("taldetra-scheduler", "error on task [" + taskClassName + "] status [" + result.status + "]");
				// Both retry branches return, so the retry replaces scheduleNext for this run and
				// no end broadcasts are sent.
				if (result.getRetry() == TaskResult.RetryPolicy.WAIT_FIX) {
					SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, result.fixRetryMillis, 0);
					return;
				} else if (result.getRetry() == TaskResult.RetryPolicy.WAIT_EXPONENTIAL) {
					// the first time use has exponential retry count 0, then it is incremented
					int retryCount = intent.getExtras().getInt("retryCount");
					// Example: with 60,000 ms and retryCount 3, the delay is 60,000*8 = 480,000
					// ms. A missing retryCount reads as 0. From retryCount 14 on, 60,000*16,384
					// exceeds the cap, so the delay becomes one week.
					long retryDelay = (long) (result.exponentialRetryMillis * Math.pow(2, retryCount));
					if (retryDelay > MAX_RETRY_DELAY_MILLIS) retryDelay = MAX_RETRY_DELAY_MILLIS;
					SchedulerManager.getInstance().scheduleRetry(this, taskClassName, cron, retryDelay, retryCount + 1);
					return;
				} else if (result.getRetry() == TaskResult.RetryPolicy.CONTINUE_NO_RETRY) {
					Log.i("taldetra-scheduler", "continue...");
				} else if (result.getRetry() == TaskResult.RetryPolicy.ABORT) {
					Log.i("taldetra-scheduler", "aborting task [" + taskClassName + "]");
					return;
				}
				SchedulerManager.getInstance().notifyError(this, taskClassName, System.currentTimeMillis());
			} else {
				SchedulerManager.getInstance().notifyOk(this, taskClassName, System.currentTimeMillis());
			}
		} catch (ClassNotFoundException e) {
			// After either catch, control continues to the normal next-run scheduling below.
			Log.e("taldetra-scheduler", "Class not found [" + taskClassName + "]", e);
		} catch (Exception e) {
			Log.e("taldetra-scheduler", "Exception running [" + taskClassName + "]", e);
		}		
		// load scheduling pattern and set next
		ScheduledTask task = SchedulerManager.getInstance().loadTask(this, taskClassName);
		// The next run is computed from the stored task loaded by class name, not from the
		// intent's cron.
		SchedulerManager.getInstance().scheduleNext(this, task, 0);
		sendBroadcast(new Intent("taldetra.end." + taskClassName));
		sendBroadcast(new Intent("taldetra.end.ANY"));

	} // doWakefulWork

	/**
	 * The parent is saved first because its dbId becomes each child's group id. If saving is off,
	 * dbId keeps whatever value it already had.
	 */
	private Intent saveNotificationForHistory(SQLiteDatabase db, NotificationMessage m) {
		Intent mainIntent = saveNotificationElementForHistory(db, m, null);
		if (m.getNotificationElements()!=null) {
			for (NotificationMessage elem : m.getNotificationElements()) {
				saveNotificationElementForHistory(db, elem, m.dbId);
			}
		}
		return mainIntent;
	}

	/**
	 * Resource ids are stored as resource names. The click intent is stored as bytes, and the same
	 * intent is returned for the notification.
	 */
	private Intent saveNotificationElementForHistory(SQLiteDatabase db, NotificationMessage m, Long groupId) {
		com.taldetra.mob.android.scheduler.db.model.Notification notifToSave = 
			new com.taldetra.mob.android.scheduler.db.model.Notification();

		notifToSave.setTitle(m.getNotificationPanelTitle());
		notifToSave.setText(m.getNotificationPanelText());
		notifToSave.setNotificationType(m.getNotificationType());
		notifToSave.setBgColor(m.bgColor);
		notifToSave.setTime(m.getTime());
		int mainIconResourceId = m.getNotificationIconResource();
		if (mainIconResourceId > 0) {
			notifToSave.setMainIcon(getResources().getResourceName(mainIconResourceId));
		}
		int smallIconResourceId = m.getFlagResource();
		if (smallIconResourceId > 0) {
			notifToSave.setSmallIcon(getResources().getResourceName(smallIconResourceId));
		}
		// Intent bytes already carried by the message take priority. They are stored as they are
		// and turned back into an Intent for the click.
		byte[] intentByteArray = m.getIntent();
		Intent res = null;
		if (intentByteArray != null && intentByteArray.length > 0) {
			notifToSave.setIntent(intentByteArray);
			res = com.taldetra.mob.android.scheduler.db.model.Notification.byteArrayToIntent(intentByteArray);
		} else {
			Intent intent = null;
			if (m.notificationClickIntentClass != null) {
				intent = new Intent(this, m.notificationClickIntentClass);
				intent.addFlags(m.notificationClickIntentFlags);
				if (m.notificationClickIntentBundle != null) {
					intent.putExtras(m.notificationClickIntentBundle);
				}
			} else {
				// SchedulerReceiver skips starting an activity for this action, so a click only
				// records analytics.
				intent = new Intent("taldetra-scheduler.nothing");
			}
			notifToSave.setIntent(com.taldetra.mob.android.scheduler.db.model.Notification.intentToByteArray(intent));
			res = intent;
		}
		if (groupId!=null) {
			notifToSave.setGroupId(groupId);
		}
		// The row is written only when the flag is set. The click intent is returned either way.
		if (saveNotificationFlag) {
			m.dbId = notifToSave.save(db);
		}
		return res;
	}
}
