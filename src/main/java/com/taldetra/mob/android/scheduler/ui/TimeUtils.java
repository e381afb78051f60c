package com.taldetra.mob.android.scheduler.ui;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

	/**
	 * A time of day in the short time format of the default locale, e.g. "9:30 AM".
	 */
	public static String formatTime(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
	}

	/**
	 * The time of day of millis as the device shows one (12 or 24 hours, as the user chose).
	 */
	public static String formatTime(long millis, Context ctx) {
		return android.text.format.DateFormat.getTimeFormat(ctx).format(new Date(millis));
	}
}
