package com.taldetra.mob.android.scheduler.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;

/**
 * The "Days of the week" row: a dialog to tick days of the week, with the chosen days as its
 * summary.
 */
public class RepeatPreference extends DialogPreference {

	private DaysOfWeek mDaysOfWeek = new DaysOfWeek(0);
	/**
	 * The days ticked in the open dialog, kept when it is closed with OK.
	 */
	private final DaysOfWeek mNewDaysOfWeek = new DaysOfWeek(0);

	public RepeatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		mNewDaysOfWeek.mDays = mDaysOfWeek.mDays;
		String[] weekdays = new DateFormatSymbols().getWeekdays();
		String[] names = new String[7];
		for (int i = 0; i < 7; i++) {
			names[i] = weekdays[DaysOfWeek.calendarDay(i)];
		}
		builder.setMultiChoiceItems(names, mNewDaysOfWeek.getBooleanArray(),
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mNewDaysOfWeek.set(which, isChecked);
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			setDaysOfWeek(new DaysOfWeek(mNewDaysOfWeek.mDays));
		}
	}

	public void setDaysOfWeek(DaysOfWeek dow) {
		mDaysOfWeek = dow;
		setSummary(dow.toString());
	}

	public DaysOfWeek getDaysOfWeek() {
		return mDaysOfWeek;
	}

	/**
	 * Days of the week as bits: index 0 is Monday, 6 is Sunday.
	 */
	public static class DaysOfWeek {

		int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public void set(int day, boolean set) {
			if (set) {
				mDays |= (1 << day);
			} else {
				mDays &= ~(1 << day);
			}
		}

		public boolean[] getBooleanArray() {
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = (mDays & (1 << i)) != 0;
			}
			return ret;
		}

		/**
		 * The java.util.Calendar day of index day: Monday (0) is 2, Sunday (6) is 1.
		 */
		static int calendarDay(int day) {
			return (day + 1) % 7 + 1;
		}

		/**
		 * No day or every day ticked both run every day.
		 */
		@Override
		public String toString() {
			if (mDays == 0 || mDays == 0x7f) {
				return "Every day";
			}
			String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 7; i++) {
				if ((mDays & (1 << i)) != 0) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(shortWeekdays[calendarDay(i)]);
				}
			}
			return sb.toString();
		}
	}
}
