/*
 * Tracks app opens, install and upgrade state, user parameters and goal counters in the default
 * SharedPreferences, and sends them in batches to a tracking endpoint over HTTP. onOpenApp is the
 * entry point: it stamps the boot-time pair, creates the install id on a first run or records a
 * version change, then asks trackOpen whether a new session began. Session sends and flushes run
 * as tasks on one single-thread executor and share the same preference keys. Goals and user params
 * are stored as a ";"-joined name list plus one preference per name, cached in static sets. A send
 * that returns HTTP 200 resets visits and goals through cleanData and stamps the time that
 * throttles flushNow.
 */
package com.taldetra.mob.android.scheduler.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.taldetra.mob.android.scheduler.Compatibility;
import com.taldetra.mob.android.scheduler.Logger;
import com.taldetra.mob.android.scheduler.SchedulerManager;
import com.taldetra.mob.android.scheduler.ui.MetaDataUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnalyticsManager {

	private static final String TALDETRA_ANALYTICS = "taldetra-analytics";
	/**
	 * Return codes of onOpenApp; 0 means the open neither installed, upgraded nor started a new
	 * session.
	 */
	public final static int OPEN_APP_FIRST_TIME = 1;
	public final static int OPEN_APP_UPGRADE = 2;
	public final static int OPEN_APP_NEW_SESSION = 3;
	public final static int OPEN_APP_OLD_SESSION = 0;
	/**
	 * Filled by the first getVersion call that reads a name; volatile so executor threads see the
	 * cached value.
	 */
	private static volatile String version;
	static String USER_AGENT = null;
	static {
		// Computed once when the class loads, then logged by trackOpen and sent as the "ua"
		// parameter.
		USER_AGENT = Compatibility.getInstance().getUa();
	}
	/**
	 * 3 × 60000 = 180000 ms, the minimum gap, on the elapsedRealtime clock, between a successful
	 * send and the next flush.
	 */
	final static long FLUSH_INTERVAL_MILLIS = 3 * 60000l;
	/**
	 * Set only by sendData on a 200 reply; starting at 0 lets the first flush pass once the device
	 * has been up longer than the interval.
	 */
	static volatile long lastElapsedFlushTs = 0;

	private static final String HOST = "http://api.tracker.example";
	/**
	 * Application meta-data entry that points the tracker at another address than HOST
	 */
	private static final String HOST_KEY = "Scheduler.Analytics.host";
	private static final String RELATIVE_URL = "/api/json/track";

	/**
	 * 30 × 60000 = 1800000 ms; an open more than this after the stored last-session time counts as
	 * a new session.
	 */
	private static final long SESSION_TIMEOUT_MILLIS = 30 * 60000;

	/**
	 * Returns null until onOpenApp has generated and stored the install id.
	 */
	public static String getAppId(final Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String appInstallId = prefs.getString(SchedulerConstants.PREFS_USER_IDENTIFIER_KEY, null);
		return appInstallId;
	}

	/**
	 * Stores a wall-clock time and the elapsedRealtime reading taken at the same moment, once ever
	 * unless force is true.
	 */
	public static void saveTimeInfoInPreferences(final Context ctx, final boolean force) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		long currentTimeMillisOnBoot = prefs.getLong(SchedulerConstants.PREFS_CURRENT_TIME_MS_ON_BOOT, -1);
		long elapsedRealtimeOnBoot = prefs.getLong(SchedulerConstants.PREFS_ELAPSED_TIME_MS_ON_BOOT, -1);

		// && binds tighter than ||, so this writes when both values are missing or when force is
		// set.
		if (currentTimeMillisOnBoot == -1 && elapsedRealtimeOnBoot == -1 || force) {
			SharedPreferences.Editor editPrefs = prefs.edit();
			editPrefs.putLong(SchedulerConstants.PREFS_CURRENT_TIME_MS_ON_BOOT, System.currentTimeMillis());
			editPrefs.putLong(SchedulerConstants.PREFS_ELAPSED_TIME_MS_ON_BOOT, SystemClock.elapsedRealtime());
			editPrefs.commit();
		}
	}

	/**
	 * Tracks a new open, and flush out stats if needed
	 * 
	 * @param ctx
	 *            Context Application
	 * @return 1 if the app is opened for the first time, 2 if the app is an
	 *         upgrade install, 3 if it is a new session open, 0 if it was a dumb
	 *         open
	 */
	public static int onOpenApp(final Context ctx) {
		int ret = OPEN_APP_OLD_SESSION;
		saveTimeInfoInPreferences(ctx, false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		final long now = System.currentTimeMillis();
		String appInstallId = prefs.getString(SchedulerConstants.PREFS_USER_IDENTIFIER_KEY, null);

		String actualAppVersion = getVersion(ctx);
		// An empty stored id is treated the same as a missing one.
		if (appInstallId == null || "".equals(appInstallId)) {
			ret = OPEN_APP_FIRST_TIME;
			appInstallId = randomString(12);
			SharedPreferences.Editor e = prefs.edit();
			e.putString(SchedulerConstants.PREFS_USER_IDENTIFIER_KEY, appInstallId);
			// When no version name can be read, the last-session version is left unset and "1.0"
			// is stored as both current and install version.
			if (actualAppVersion != null) {
				e.putString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY, actualAppVersion);
				e.putString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, actualAppVersion);
				e.putString(SchedulerConstants.PREFS_APP_INSTALL_VERSION_KEY, actualAppVersion);
			} else {
				e.putString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, "1.0");
				e.putString(SchedulerConstants.PREFS_APP_INSTALL_VERSION_KEY, "1.0");
			}
			e.putLong(SchedulerConstants.PREFS_APP_INSTALL_TS_KEY, now);
			e.commit();

			Logger.log(ctx, "App Installed. Id=" + appInstallId, now, now, 0, 0);
		} else {
			// version is null sometimes so don't send the update.
			String lastSavedAppVersion = prefs.getString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, "1.0");
			// The actualAppVersion null check keeps an unreadable version from counting as an
			// upgrade; e.g. stored "1.0" and actual "1.1" returns 2 and stores "1.1", while the
			// last-session version changes only after a successful send.
			if (!lastSavedAppVersion.equals(actualAppVersion) && actualAppVersion != null) {
				ret = OPEN_APP_UPGRADE;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, actualAppVersion);
				edit.commit();

				Logger.log(ctx, "App Upgraded. Ver=" + actualAppVersion, now, now, 0, 0);
			}
		}

		// Runs on every path, so first-time and upgrade opens also queue a session send; they keep
		// their own return code rather than 3.
		boolean newSession = trackOpen(ctx, prefs);

		if (ret == OPEN_APP_OLD_SESSION && newSession) {
			ret = OPEN_APP_NEW_SESSION;
		}

		return ret;
	}

	/**
	 * One worker thread, so session and flush tasks run one after another in submit order.
	 */
	static final ExecutorService tpe = Executors.newSingleThreadExecutor();
	/**
	 * The plain keys hold ";"-joined name lists; the prefix keys form one preference per name.
	 */
	private static String PREFS_USER_PARAMS_KEY = "taldetra.analytics.userparams";
	private static final String PREFS_USER_PARAM_PREFIX_KEY = "taldetra.analytics.userparam.";
	private static final String PREFS_GOALS_KEY = "taldetra.analytics.goals";
	private static final String PREFS_GOAL_PREFIX_KEY = "taldetra.analytics.goal.";

	/**
	 * The interval is checked on the caller thread to avoid queuing needless tasks, and again
	 * inside the task because a task queued earlier may have sent meanwhile.
	 */
	private static void flushNow(final Context ctx, final SharedPreferences prefs) {
		long nowElapsed = SystemClock.elapsedRealtime();
		if (nowElapsed - lastElapsedFlushTs < FLUSH_INTERVAL_MILLIS) {
			Log.d(TALDETRA_ANALYTICS, "*too early to flush [" + (nowElapsed - lastElapsedFlushTs) + "] ");
			return;
		}

		tpe.submit(new Runnable() {

			public void run() {

				long nowElapsed = SystemClock.elapsedRealtime();
				if (nowElapsed - lastElapsedFlushTs < FLUSH_INTERVAL_MILLIS) {
					return;
				}

				// Holds the only executor thread for 3.1 s before reading the counters, so any
				// task queued after this one waits too.
				SystemClock.sleep(3100);

				int visits = prefs.getInt(SchedulerConstants.PREFS_APP_VISITS, 0);
				String appId = ctx.getPackageName();
				String userIdentifier = prefs.getString(SchedulerConstants.PREFS_USER_IDENTIFIER_KEY, "");
				String appInstallVersion = prefs.getString(SchedulerConstants.PREFS_APP_INSTALL_VERSION_KEY, "");
				String appCurrentVersion = prefs.getString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, "");
				String appLastOpenVersion = prefs.getString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY, "");

				// Day values of -1 mark this as a flush rather than a session send.
				int result = sendData(ctx, appId, userIdentifier, -1, -1, appInstallVersion, appCurrentVersion,
						appLastOpenVersion, visits);
				// Only a 200 reply clears counters; on 0 or -1 the counts stay for a later send
				// and no retry mark is written.
				if (result == 1) {
					cleanData(prefs);
					SharedPreferences.Editor editPrefs = prefs.edit();

					editPrefs.remove(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY);
					editPrefs.putString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY, appCurrentVersion);
					editPrefs.commit();
				}
			}
		});

	}

	/**
	 * Returns true when the stored last-session time is more than 30 minutes old; with none
	 * stored, lastOpen is 0 and the difference is always large. The timestamp is written by the
	 * queued task, not here, so opens close together can each queue a task.
	 */
	private static boolean trackOpen(final Context ctx, final SharedPreferences prefs) {
		long lastOpen = prefs.getLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, 0);
		final long now = System.currentTimeMillis();
		long lastOpenDiff = now - lastOpen;
		Log.i(TALDETRA_ANALYTICS, "Last Open " + lastOpenDiff + " millis ago UA=" + USER_AGENT);

		if (lastOpenDiff > SESSION_TIMEOUT_MILLIS) {

			tpe.submit(new Runnable() {

				public void run() {
					SystemClock.sleep(1000);
					String appId = ctx.getPackageName();
					long installTimestamp = prefs.getLong(SchedulerConstants.PREFS_APP_INSTALL_TS_KEY, 0);

					// Backfills the install timestamp for data that lacks it.
					if (installTimestamp == 0) {
						SharedPreferences.Editor e = prefs.edit();
						e.putLong(SchedulerConstants.PREFS_APP_INSTALL_TS_KEY, now);
						e.commit();
						installTimestamp = now;
					}
					long lastOpenTimestamp = prefs.getLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, 0);
					String userIdentifier = prefs.getString(SchedulerConstants.PREFS_USER_IDENTIFIER_KEY, "");
					String appInstallVersion = prefs.getString(SchedulerConstants.PREFS_APP_INSTALL_VERSION_KEY, "");
					String appCurrentVersion = prefs.getString(SchedulerConstants.PREFS_APP_CURRENT_VERSION_KEY, "");
					String appLastOpenVersion = prefs.getString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY, "");

					// Read again because the task may have waited behind others on the executor.
					final long now = System.currentTimeMillis();
					Log.d(TALDETRA_ANALYTICS, "New Session. Last Open " + (now - lastOpenTimestamp) + " millis ago");
					long lastOpenDiff = now - lastOpenTimestamp;
					// Repeats the timeout test because an earlier queued task may already have
					// stored a newer session time.
					if (lastOpenDiff > SESSION_TIMEOUT_MILLIS) {
						int dayToday = StaticDay.day(new Date(now));
						int lastOpenDay = StaticDay.day(new Date(lastOpenTimestamp));
						Log.e(TALDETRA_ANALYTICS, "lastOpenDay[" + lastOpenDay + "]");
						int installDay = StaticDay.day(new Date(installTimestamp));
						// Both differences are taken between StaticDay.day values;
						// daysAfterInstall of 0 sends the first-open branch below.
						int daysAfterInstall = dayToday - installDay;
						int daysAfterInstallLastOpen = lastOpenDay - installDay;
						SharedPreferences.Editor editPrefs = prefs.edit();

						// && binds tighter than ||: the first-open track is sent when no session
						// was ever stored, the open is on the install day, or the retry key holds
						// "first". It always sends days 0/0, visits 0 and the install version for
						// all three versions.
						if (lastOpenTimestamp == 0 || daysAfterInstall == 0
								|| prefs.contains(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY)
								&& "first".equals(prefs.getString(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY, ""))) {
							// first open ever, or a retry of a failed first-open track
							int result = sendData(ctx, appId, userIdentifier, 0, 0, appInstallVersion,
									appInstallVersion, appInstallVersion, 0);
							if (result == 1) {
								cleanData(prefs);
								editPrefs.remove(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY);
								editPrefs.putString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY, appCurrentVersion);
							} else if (result == -1) {
								editPrefs.putString(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY, "first");
							}
						} else {
							// not first open ever, upgrade update session
							Log.d(TALDETRA_ANALYTICS, "Days after install [" + daysAfterInstall
									+ "] daysAfterInstallLastOpen [" + daysAfterInstallLastOpen + "] last open day ["
									+ lastOpenDay + "] now day [" + dayToday + "]");
							// The last-track key remembers a failed track:
							// "first": the first-open track failed and is sent again.
							// "next": an update track failed and is sent again
							// even if the last open was on the same day.
							// missing: the last track was successful.
							if (lastOpenDay != dayToday
									|| prefs.contains(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY)
									&& "next".equals(prefs.getString(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY, ""))) {
								// Sends the visits counted since the last successful send.
								int visits = prefs.getInt(SchedulerConstants.PREFS_APP_VISITS, 0);
								int result = sendData(ctx, appId, userIdentifier, daysAfterInstall,
										daysAfterInstallLastOpen, appInstallVersion, appCurrentVersion,
										appLastOpenVersion, visits);
								if (result == 1) {
									cleanData(prefs);

									editPrefs.remove(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY);
									editPrefs.putString(SchedulerConstants.PREFS_APP_LAST_SESSION_VERSION_KEY,
											appCurrentVersion);
								} else if (result == -1) {
									editPrefs.putString(SchedulerConstants.PREFS_APP_TRAY_TRACK_AGAIN_KEY, "next");
								}
							}
						}
						// Runs for every new session whatever the send result. It reads the
						// committed count, so after a successful send cleanData has set visits to
						// 0 and the stored value becomes 1; it is written together with the
						// session time by the commit below.
						incrementPreferenceCount(ctx, prefs, editPrefs, SchedulerConstants.PREFS_APP_VISITS);
						editPrefs.putLong(SchedulerConstants.PREFS_LAST_SESSION_TS_KEY, now);
						editPrefs.commit();
						// After a successful send just above, lastElapsedFlushTs is fresh, so this
						// flush stops at its interval check.
						flushNow(ctx, prefs);
						Log.d(TALDETRA_ANALYTICS, "new visits [" + prefs.getInt(SchedulerConstants.PREFS_APP_VISITS, 0)
								+ "] ");

						// restart paused scheduler work
						SchedulerManager.getInstance().restartPaused(ctx);
					}
				}
			});
			// The session is reported as new before the queued task confirms it.
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 on HTTP 200, 0 on any 4xx status, and -1 on other statuses or a null response;
	 * callers treat only -1 as worth a retry mark.
	 */
	private static int sendData(final Context ctx, String appId, String userIdentifier, long day, long lastOpenDay,
			String appInstallVersion, String appCurrentVersion, String appLastOpenVersion, long visits) {
		// URL
		final String url = MetaDataUtils.getString(ctx, HOST_KEY, HOST) + RELATIVE_URL;

		// Params
		Object[] parameters = buildArrayParameters(ctx, day, lastOpenDay, appInstallVersion, appCurrentVersion,
				appLastOpenVersion, visits);

		// Http Request
		HttpUtils.HttpUtilsResponse response = HttpUtils.http(ctx, appId, userIdentifier, true, true, url,
				parameters);

		// Sent / not sent ?
		if (response != null) {
			// Only a 200 reply resets the flush throttle clock.
			if (response.status == 200) {
				lastElapsedFlushTs = SystemClock.elapsedRealtime();
				return 1;
			} else {
				if (response.status >= 400 && response.status < 500) {
					Log.e(TALDETRA_ANALYTICS, "sendData[" + response.status + "]");
					return 0;
				}
				return -1;
			}
		} else {
			Log.e(TALDETRA_ANALYTICS, "sendData[response null on url[" + url + "]]");
			return -1;
		}
	}

	/**
	 * Builds alternating name/value entries: eight fixed pairs, then optional "userParam" and
	 * "goals" entries, each holding one comma-joined string.
	 */
	private static synchronized Object[] buildArrayParameters(Context ctx, long day, long lastOpen, String installVersion,
			String currentVersion, String lastOpenVersion, long visits) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// userParams keys set
		HashSet<String> userParamsKeys = getUserParamsKeys(prefs);
		// goals keys set
		HashSet<String> goalsKey = getGoalsKeys(prefs);

		// Eight fixed name/value pairs take 16 slots.
		int baseParametersPairSize = 16;

		// "userParam", userParam1, userParam2, ... Total size will be userparam
		// size x 2
		int userParamsTotalSize = userParamsKeys.size() * 2;

		// "goals", goal1, goal2, ... Total size will be goals size x 2
		int goalsTotalSize = goalsKey.size() * 2;

		int allParametersPairSize = baseParametersPairSize + userParamsTotalSize + goalsTotalSize;
		Object[] parameters = new Object[allParametersPairSize];

		int parameterIndex = 0;

		parameters[parameterIndex++] = "day";
		parameters[parameterIndex++] = day;
		parameters[parameterIndex++] = "visits";
		parameters[parameterIndex++] = visits;
		parameters[parameterIndex++] = "lastOpenDay";
		parameters[parameterIndex++] = lastOpen;
		parameters[parameterIndex++] = "appVersion";
		parameters[parameterIndex++] = currentVersion;
		parameters[parameterIndex++] = "installVersion";
		parameters[parameterIndex++] = installVersion;
		parameters[parameterIndex++] = "lastOpenVersion";
		parameters[parameterIndex++] = lastOpenVersion;
		parameters[parameterIndex++] = "apiVer";
		parameters[parameterIndex++] = SchedulerConstants.SCHEDULER_SDK_VERSION;
		parameters[parameterIndex++] = "ua";
		parameters[parameterIndex++] = USER_AGENT;
		if (userParamsKeys.size() > 0) {
			parameters[parameterIndex++] = "userParam";
			StringBuilder tmp = new StringBuilder();
			for (String k : userParamsKeys) {
				// Blank names are skipped; the stored list begins with ";", so ";a;b" loads as "",
				// "a" and "b".
				if (k != null && !"".equals(k.trim())) {
					if (tmp.length() > 0) {
						tmp.append(",");
					}
					// Each entry reads as name:value, e.g. "color:red,size:L".
					tmp.append(k).append(":").append(prefs.getString(PREFS_USER_PARAM_PREFIX_KEY + k, ""));
				}
			}
			parameters[parameterIndex++] = tmp;
		}

		if (goalsKey.size() > 0) {
			parameters[parameterIndex++] = "goals";
			StringBuilder tmp = new StringBuilder();
			for (String k : goalsKey) {
				int goalValue = prefs.getInt(PREFS_GOAL_PREFIX_KEY + k, 0);
				// Goals with a count of 0 are left out, so after cleanData only goals incremented
				// since the last successful send appear.
				if (goalValue > 0 && k != null && !"".equals(k.trim())) {
					if (tmp.length() > 0) {
						tmp.append(",");
					}
					tmp.append(k).append(":").append(goalValue);
				}
			}
			parameters[parameterIndex] = tmp;
		}

		return parameters;
	}

	/**
	 * Resets visits and every known goal counter to 0 but keeps the goal name list, so names
	 * persist across sends.
	 */
	private static synchronized void cleanData(final SharedPreferences prefs) {
		SharedPreferences.Editor editPrefs = prefs.edit();

		editPrefs.putInt(SchedulerConstants.PREFS_APP_VISITS, 0);
		// goals keys set
		HashSet<String> goalsKey = getGoalsKeys(prefs);
		for (String k : goalsKey) {
			editPrefs.putInt(PREFS_GOAL_PREFIX_KEY + k, 0);
		}
		editPrefs.commit();
	}

	/**
	 * Reads the committed value; with an open editor the new count is stored only when the caller
	 * commits that editor.
	 */
	private static void incrementPreferenceCount(final Context ctx, final SharedPreferences prefs,
			SharedPreferences.Editor openEditor, String key) {
		int count = prefs.getInt(key, 0);
		if (openEditor == null) {
			SharedPreferences.Editor editor = prefs.edit();
			count++;
			editor.putInt(key, count);
			editor.commit();
		} else {
			count++;
			openEditor.putInt(key, count);
		}
	}

	public static synchronized void incrementGoal(Context ctx, String goalName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editPrefs = prefs.edit();

		// goals keys set
		HashSet<String> goalsKey = getGoalsKeys(prefs);
		// The cached set is updated as well, so it stays in step with the stored string; the class
		// lock keeps the executor from reading it meanwhile. Goal names must not contain ";" or they
		// split into several keys on reload.
		if (!goalsKey.contains(goalName)) {
			goalsKey.add(goalName);
			// Appending with a leading ";" keeps the stored list in the form loadKeys splits.
			editPrefs.putString(PREFS_GOALS_KEY, prefs.getString(PREFS_GOALS_KEY, "") + ";" + goalName);
		}

		incrementPreferenceCount(ctx, prefs, editPrefs, PREFS_GOAL_PREFIX_KEY + goalName);
		editPrefs.commit();
		// Goal changes try a flush, which is skipped within 3 minutes of the last successful send.
		flushNow(ctx, prefs);
	}

	/**
	 * For lengths above 3, the first three characters pick alphabet positions by year minus 2010,
	 * month (0 to 11) and day of month; the rest are drawn from 62 positions. The seed is the wall
	 * time minus uptime, roughly the boot time.
	 */
	private static String randomString(int length) {
		Calendar today = Calendar.getInstance();

		int year = today.get(Calendar.YEAR) - 2010;
		int month = today.get(Calendar.MONTH);
		int day = today.get(Calendar.DAY_OF_MONTH);
		String alphabet = "QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR";
		StringBuilder sb = new StringBuilder();
		int index = 0;
		/* Generate a length characters long alphanumeric random string. */
		Random random = new Random(System.currentTimeMillis() - SystemClock.uptimeMillis());

		// E.g. length 12 gives 3 date characters plus 9 random ones; length 3 or less is all
		// random.
		int chars = length > 3 ? length - 3 : length;
		if (length > 3) {
			sb.append(alphabet.charAt(year));
			sb.append(alphabet.charAt(month));
			sb.append(alphabet.charAt(day));
		}
		for (int i = 1; i <= chars; i++) {
			index = random.nextInt(62);
			sb.append(alphabet.charAt(index));
		}
		return sb.toString();
	}

	/**
	 * Caches the version name cut at its first space, e.g. "2.3 beta" becomes "2.3"; while the
	 * lookup keeps failing or yields null, each call tries again and returns null.
	 */
	public static String getVersion(Context ctx) {
		if (version == null) {
			try {
				final PackageManager pm = ctx.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
				version = pi.versionName;
				if (version != null) {
					int spaceIndex = version.indexOf(" ");
					if (spaceIndex > 0) {
						version = version.substring(0, spaceIndex);
					}
				}
				Log.d(TALDETRA_ANALYTICS, "app=" + ctx.getPackageName() + " version=" + version);
				return version;
			} catch (Throwable e) {
				Log.e(TALDETRA_ANALYTICS, "error getting app version", e);
			}
		}
		return version;
	}

	/**
	 * Counts a goal named "not-" plus the id, separate from the click goal below.
	 */
	public static void onNotificationCreated(Context ctx, String notificationId) {
		Log.i(TALDETRA_ANALYTICS, "Notification created " + notificationId);
		incrementGoal(ctx, "not-" + notificationId);
	}

	public static void onNotificationClicked(Context ctx, String notificationId) {
		Log.i(TALDETRA_ANALYTICS, "Add 1 click to " + notificationId);
		incrementGoal(ctx, "not-click-" + notificationId);
	}

	/**
	 * Only logs; no goal is counted for a cleared notification.
	 */
	public static void onNotificationCleared(Context ctx, String notificationId) {
		Log.i(TALDETRA_ANALYTICS, "Notification cleared " + notificationId);
	}

	/**
	 * Loaded once from preferences, then updated in place by setUserParam; static, so shared by
	 * every context.
	 */
	static HashSet<String> userParamsKeys = null;

	public static HashSet<String> getUserParamsKeys(SharedPreferences prefs) {
		if (userParamsKeys == null) {
			userParamsKeys = loadKeys(prefs, PREFS_USER_PARAMS_KEY);
		}
		return userParamsKeys;
	}

	static HashSet<String> goalsKeys = null;

	public static HashSet<String> getGoalsKeys(SharedPreferences prefs) {
		if (goalsKeys == null) {
			goalsKeys = loadKeys(prefs, PREFS_GOALS_KEY);
		}
		return goalsKeys;
	}

	/**
	 * Adds a new name to both the cached set and the stored list, then always overwrites the
	 * value.
	 */
	public static synchronized void setUserParam(SharedPreferences prefs, String key, String value) {
		HashSet<String> userParamsKeys = getUserParamsKeys(prefs);
		SharedPreferences.Editor editor = prefs.edit();
		if (!userParamsKeys.contains(key)) {
			userParamsKeys.add(key);
			editor.putString(PREFS_USER_PARAMS_KEY, prefs.getString(PREFS_USER_PARAMS_KEY, "") + ";" + key);
		}
		editor.putString(PREFS_USER_PARAM_PREFIX_KEY + key, value);

		editor.commit();
	}

	/**
	 * Returns an empty set when nothing is stored; duplicates in the stored string collapse in the
	 * set.
	 */
	private static HashSet<String> loadKeys(SharedPreferences prefs, String key) {
		HashSet<String> res = new HashSet<String>();
		String allkeys = prefs.getString(key, null);

		if (allkeys != null) {
			String[] split = allkeys.split(";");
			for (String k : split) {
				res.add(k);
			}
			return res;
		}
		return res;
	}

	/**
	 * Returns null for a name that was never set.
	 */
	public static String getUserParam(SharedPreferences prefs, String key) {
		return prefs.getString(PREFS_USER_PARAM_PREFIX_KEY + key, null);
	}
}
