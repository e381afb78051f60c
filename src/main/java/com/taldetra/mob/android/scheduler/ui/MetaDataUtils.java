/*
 * Reads the calling app's own manifest through PackageManager. It offers typed lookups of
 * application-level meta-data values and four checks that the manifest declares the permissions,
 * receiver, service and activity the scheduler needs. Each check fetches PackageInfo for the app's
 * package with a single GET_* flag and scans the returned array for the expected names. When a
 * check returns false, it logs a message naming the missing declaration. Both lookups go through
 * getValue, which turns any failure into null so that callers fall back to their default.
 */
package com.taldetra.mob.android.scheduler.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtils {
	
	/**
	 * Only a missing value (null) falls back to the default; a value stored under this key that is
	 * not a String makes the cast throw ClassCastException.
	 */
	public static String getString(Context ctx,String keyName, String defaultValue) {
		String res = (String) getValue( ctx, keyName);
		if (res==null) return defaultValue;
		return res;
	}
	
	/**
	 * This follows the same cast rule as getString, and the primitive default is boxed into the
	 * Boolean that is returned.
	 */
	public static Boolean getBoolean(Context ctx,String keyName, boolean defaultValue) {
		Boolean res = (Boolean) getValue( ctx, keyName);
		if (res==null) return defaultValue;
		return res;
		
	}
	
	/**
	 * Any Throwable from the package lookup is logged at info level and null is returned, so
	 * callers cannot tell a missing key from a failed lookup.
	 */
	private static Object getValue(Context ctx,String keyName) {
		Object value = null;
		
		try {
			PackageManager packageManager = ctx.getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			
			Bundle b = applicationInfo.metaData;
			// An app that declares no meta-data at all has a null bundle, which also leaves the
			// value null.
			if (b!=null) value = b.get(keyName);
			
		}catch (Throwable ex) {
			Log.i("", "readKey",ex );
		}
		return value;
	}
	
	/**
	 * Counts the requested permissions that equal any of the four required names and returns true
	 * once four matches are seen. For example, if only three are declared, the count ends at 3,
	 * the error is logged and the method returns false.
	 */
	public static boolean checkSchedulerPermission(Context ctx) {
		
		int count = 0;
		PackageInfo packageInfo = null;
		
		PackageManager packageManager = ctx.getPackageManager();
		
		try {
			packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (NameNotFoundException ignored) {
		}
		String[] packagePermissions = packageInfo.requestedPermissions;
		for (int i=0;packagePermissions!=null && i<packagePermissions.length;++i) {
			if (Manifest.permission.RECEIVE_BOOT_COMPLETED.equals(packagePermissions[i]) 
					|| Manifest.permission.WAKE_LOCK.equals(packagePermissions[i])
					|| Manifest.permission.VIBRATE.equals(packagePermissions[i])
					|| Manifest.permission.ACCESS_NETWORK_STATE.equals(packagePermissions[i])) {
				count++;
			}
			// This early return stops the scan, so entries after the fourth match are never
			// examined.
			if (count == 4 ) return true;
		}
		if (count != 4) {
			Log.e("Manifest - Permissions Error","You need to include the following permissions in the manifest.xml:\n"
					+ "\n\t" + Manifest.permission.RECEIVE_BOOT_COMPLETED
					+ "\n\t" + Manifest.permission.WAKE_LOCK
					+ "\n\t" + Manifest.permission.VIBRATE
					+ "\n\t" + Manifest.permission.ACCESS_NETWORK_STATE
					+ "\n"
				);
			return false;
		}
		return true;
		
	}
	
	/**
	 * Looks for the receiver by its fully qualified class name. Unlike the other checks, any
	 * exception during the scan is logged here and the method then returns true.
	 */
	public static boolean checkSchedulerReceivers(Context ctx) {
		
		int count = 0;
		PackageInfo packageInfo = null;
		
		PackageManager packageManager = ctx.getPackageManager();
		
		try {
			try {packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_RECEIVERS);} catch (NameNotFoundException e) {
				Log.e("scheduler",e.getMessage(),e);
			}
			ActivityInfo[] receivers = packageInfo.receivers;
			for (int i=0;receivers!=null && i<receivers.length;++i) {
				if ("com.taldetra.mob.android.scheduler.SchedulerReceiver".equals(receivers[i].name)) {
					count++;
				}
				// One matching receiver is enough, so the method returns as soon as it is found.
				if (count == 1 ) return true;
			}
			if (count != 1) {
				Log.e("Manifest - Error","You need to include the following receiver in the manifest.xml:\n"
						+ "\n\t" + "com.taldetra.mob.android.scheduler.SchedulerReceiver"
						+ "\n");
				return false;
			}
			return true;
		}catch (Exception ex) {
			Log.e("scheduler",ex.getMessage(),ex);
		}
		return true;
	}
	
	/**
	 * Runs the same scan as the receiver check, but over the declared services and without an
	 * outer catch.
	 */
	public static boolean checkSchedulerServices(Context ctx) {
		
		int count = 0;
		PackageInfo packageInfo = null;
		
		PackageManager packageManager = ctx.getPackageManager();
		
		try {packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);} catch (NameNotFoundException ignored) {}
		
		ServiceInfo[] services = packageInfo.services;
		for (int i=0;services!=null && i<services.length;++i) {
			if ("com.taldetra.mob.android.scheduler.ScheduledService".equals(services[i].name)) {
				count++;
			}
			if (count == 1 ) return true;
		}
		if (count != 1) {
			Log.e("Manifest - Error","You need to include the following services in the manifest.xml:\n"
					+ "\n\t" + "com.taldetra.mob.android.scheduler.ScheduledService"
					+ "\n");
			return false;
		}
		return true;
	}
	
	/**
	 * The activity argument must be non-null, and it is compared with ActivityInfo.name, which
	 * holds fully qualified class names. A short form such as ".Foo" therefore never matches.
	 */
	public static boolean checkSchedulerActivity(Context ctx,String activity) {
		
		int count = 0;
		PackageInfo packageInfo = null;
		
		PackageManager packageManager = ctx.getPackageManager();
		
		try {packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);} catch (NameNotFoundException ignored) {}
		
		ActivityInfo[] activities = packageInfo.activities;
		for (int i=0;activities!=null && i<activities.length;++i) {
			if (activity.equals(activities[i].name)) {
				count++;
			}
			if (count == 1 ) return true;
		}
		if (count != 1) {
			// A missing activity is logged at info level rather than as an error, since the only
			// stated effect is that notification history is not saved.
			Log.i("Manifest - Info","You will not save the notification history\n");
			return false;
		}
		return true;
	}
}
