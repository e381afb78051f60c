package com.taldetra.mob.android.scheduler.analytics;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StaticDay {
	/**
	 * Midnight EST of January 1st, 2000: the start of the static calendar
	 */
	static final long dayOne= 946702800000L;
	public static final long MILLISECS_PER_MINUTE = (1000*60);
	public static final long MILLISECS_PER_HOUR = MILLISECS_PER_MINUTE * 60;
	protected static final long MILLISECS_PER_DAY = MILLISECS_PER_HOUR * 24;
	/**
	 * x-days since day one 
	 * @param date
	 * @return the number of whole days elapsed since day one
	 */
	public static int day(Date date) {
		long diff = date.getTime() - dayOne;
		int res = (int) (diff / MILLISECS_PER_DAY);
		return res;
	}
	
	/**
	 * get the equivalent date for the STATIC day in the EST timezone
	 * @param day
	 * @return the date that is <code>day</code> days after day one
	 */
	public static Date getDate(int day) {
		GregorianCalendar end = new GregorianCalendar(getTimeZone());
		end.setTimeInMillis(dayOne);
		end.add(Calendar.DAY_OF_MONTH, day);
		return end.getTime();
	}

	public static Date getDayOne() {
		return new Date(dayOne);
	}
	public static TimeZone getTimeZone() {
		return TimeZone.getTimeZone("EST");
	}
}
