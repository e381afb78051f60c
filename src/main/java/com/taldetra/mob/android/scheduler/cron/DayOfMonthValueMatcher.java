package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;

class DayOfMonthValueMatcher extends IntArrayValueMatcher
{
    /**
     * Days per month in a non-leap year, indexed by month minus one.
     */
    private static final int[] lastDays = new int[] {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    public DayOfMonthValueMatcher( String asString, ArrayList<Integer> values )
    {
        super( asString, values );
    }

    public boolean match( int value, int month, boolean isLeapYear )
    {
        if( super.match( value ) ) return true;
        // Only days 28 to 31 can be a month's last day, so lower days skip the 'L' check.
        if( value > 27 )
        {
            // Do 'L' matching

            // If the last-day marker (32) is not among the values return false
            if( !match( 32 ) ) return false;

            // Okay, if this day equals the last day of the month then match
            return isLastDayOfMonth( value, month, isLeapYear );
        }

        // Otherwise, not a match
        return false;
    }

    /**
     * month is 1-based here. For example, 30 in month 4 matches, while 30 in month 2 never does.
     */
    public boolean isLastDayOfMonth( int value, int month, boolean isLeapYear )
    {
        // If leap year && February then 29 is last day
        if( isLeapYear && month == 2 )
        {
            if( value != 29 ) return false;
        }

        // Otherwise, lookup in table
        else if( value != lastDays[month-1] ) return false;

        // Matched
        return true;
    }
}
