/*
 * Constant strings shared across the analytics code: the SDK version that goes into the HTTP user
 * agent, plus key names that store install, version, visit and session data and boot-time clock
 * readings.
 */
package com.taldetra.mob.android.scheduler.analytics;

public class SchedulerConstants {

	/**
	 * Appended to the user agent in HttpUtils, giving "Android (Scheduler/0.6/Milano)".
	 */
	public static final String SCHEDULER_SDK_VERSION = "0.6/Milano";

	/**
	 * Each key must stay distinct, because two constants with the same string would read and write
	 * the same stored value.
	 */
	public static final String PREFS_USER_IDENTIFIER_KEY = "taldetra.analytics.appid";
	public static final String PREFS_APP_INSTALL_TS_KEY = "taldetra.analytics.installts";
	public static final String PREFS_APP_TRAY_TRACK_AGAIN_KEY = "taldetra.analytics.lasTrack";
	public static final String PREFS_APP_INSTALL_VERSION_KEY = "taldetra.analytics.appversion.install";
	public static final String PREFS_APP_CURRENT_VERSION_KEY = "taldetra.analytics.appversion.current";
	public static final String PREFS_APP_VISITS = "taldetra.analytics.visits";
	public static final String PREFS_LAST_SESSION_TS_KEY = "taldetra.analytics.sessionts";
	public static final String PREFS_APP_LAST_SESSION_VERSION_KEY = "taldetra.analytics.appversion.lastopend";

	public static final String PREFS_CURRENT_TIME_MS_ON_BOOT = "BootReceiverSchedulerManager.currentTimeMillis";
	public static final String PREFS_ELAPSED_TIME_MS_ON_BOOT = "BootReceiverSchedulerManager.elapsedRealtime";
}
