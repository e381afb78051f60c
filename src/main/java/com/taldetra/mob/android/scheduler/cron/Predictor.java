package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Allows prediction of matching times for a given pattern, optionally
 * relative to a set time.
 * <p/>
 * Useful methods include:
 * <ul>
 * <li>{@link #nextMatchingDate()}</li>
 * <li>{@link #nextMatchingTime()}</li>
 * </ul>
 *
 */
public class Predictor
{
    /**
     * Stores the time reference
     */
    private long time;

    /**
     * The actual pattern
     */
    private SchedulingPattern schedulingPattern;

    /**
     * Creates a predictor for a given pattern
     *
     * @param pattern A scheduling pattern as described in the
     *                {@link SchedulingPattern} documentation
     * @param start   Look only for matching times after this moment in time
     * @throws InvalidPatternException if the pattern was invalid.
     */
    public Predictor( String pattern, long start ) throws InvalidPatternException
    {
        schedulingPattern = new SchedulingPattern( pattern );
        // Truncates the start to a whole minute so matches fall on minute boundaries. For example,
        // 90,500 ms becomes 60,000 ms.
        time = ( start/60000 ) * 1000 * 60;
    }

    /**
     * Creates a predictor for a given pattern
     *
     * @param pattern A scheduling pattern as described in the
     *                {@link SchedulingPattern} documentation
     * @param start   Look only for matching times after this moment in time
     * @throws InvalidPatternException if the pattern was invalid.
     */
    public Predictor( String pattern, Date start ) throws InvalidPatternException
    {
        this( pattern, start.getTime() );
    }

    /**
     * Creates a predictor for a given pattern
     *
     * @param pattern A scheduling pattern as described in the
     *                {@link SchedulingPattern} documentation
     * @throws InvalidPatternException if the pattern was invalid.
     */
    public Predictor( String pattern ) throws InvalidPatternException
    {
        this( pattern, System.currentTimeMillis() );
    }

    /**
     * Creates a predictor for a given pattern
     *
     * @param schedulingPattern The pattern
     * @param start             The starting time to look for matching times from
     */
    public Predictor( SchedulingPattern schedulingPattern, long start )
    {
        this.schedulingPattern = schedulingPattern;
        // Same minute truncation as the string-pattern constructor.
        time = ( start/60000 ) * 1000 * 60;
    }

    /**
     * Creates a predictor for a given pattern
     *
     * @param schedulingPattern The pattern
     * @param start             The starting time to look for matching times from
     */
    public Predictor( SchedulingPattern schedulingPattern, Date start )
    {
        this( schedulingPattern, start.getTime() );
    }

    /**
     * Creates a predictor for a given pattern
     *
     * @param schedulingPattern The pattern
     */
    public Predictor( SchedulingPattern schedulingPattern )
    {
        this( schedulingPattern, System.currentTimeMillis() );
    }

    /**
     * Returns the next time, at least one minute after the previous one,
     * at which the pattern matches.
     *
     * @return The next matching time in milliseconds.
     */
    public synchronized long nextMatchingTime()
    {
        // Increment the time by one minute first
        time += 60000;

        // Check for an immediate match
        if( schedulingPattern.match( time ) ) return time;

        // Matching times found for each set of matchers
        ArrayList<Long> newMatches = new ArrayList<Long>();

        // Look for match in each of the matchers -- there may be multiple
        // sets of patterns now
        for( int i = 0, size = schedulingPattern.matcherSize; i < size; i++ )
        {
            // A fresh calendar per matcher set, in the default time zone, so every set searches
            // from the same starting minute.
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis( time );

            int minute = cal.get( Calendar.MINUTE );
            int hour = cal.get( Calendar.HOUR_OF_DAY );
            int dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
            // Calendar.MONTH is 0-based; matchers below receive month + 1.
            int month = cal.get( Calendar.MONTH );
            int year = cal.get( Calendar.YEAR );

            // Get the current set of matchers
            ValueMatcher minuteMatcher = schedulingPattern.minuteMatchers.get( i );
            ValueMatcher hourMatcher = schedulingPattern.hourMatchers.get( i );
            ValueMatcher dayOfMonthMatcher = schedulingPattern.dayOfMonthMatchers.get( i );
            ValueMatcher dayOfWeekMatcher = schedulingPattern.dayOfWeekMatchers.get( i );
            ValueMatcher monthMatcher = schedulingPattern.monthMatchers.get( i );

            // Infinitely loops incrementing minutes
            while( true )
            {
                // Match minute of hour
                if( minuteMatcher.match( minute ) )
                {
                    // Match hour of day
                    if( hour > 23 )
                    {
                        // Hour overflow from the minute and hour increments rolls into the next
                        // day only once a minute matches. Day overflow is checked after the hour
                        // matches.
                        hour = 0;
                        dayOfMonth++;
                    }
                    if( hourMatcher.match( hour ) )
                    {
                        // Roll over day-of-month and month
                        if( dayOfMonth > 31 )
                        {
                            // Days wrap only past 31, so short months can reach impossible dates
                            // like 30 February. The calendar normalisation below resolves them.
                            dayOfMonth = 1;
                            month++;
                        }
                        if( month > 11 )
                        {
                            month = 0;
                            year++;
                        }
                        // Match month-day
                        if( dayOfMonthMatcher instanceof DayOfMonthValueMatcher )
                        {
                            DayOfMonthValueMatcher intMatcher = (DayOfMonthValueMatcher) dayOfMonthMatcher;
                            // Passes a 1-based month. isLeapYear applies the Gregorian rule to the
                            // candidate year, not to the calendar's own time.
                            if( !intMatcher.match( dayOfMonth, month + 1, cal.isLeapYear( year ) ) )
                            {
                                // A day mismatch skips the rest of that day, restarting at 00:00
                                // of the next one.
                                dayOfMonth++;
                                minute = 0;
                                hour = 0;
                                continue;
                            }
                        }
                        else if( !dayOfMonthMatcher.match( dayOfMonth ) )
                        {
                            dayOfMonth++;
                            minute = 0;
                            hour = 0;
                            continue;
                        }
                        // The month matcher also takes a 1-based month.
                        if( monthMatcher.match( month + 1 ) )
                        {
                            // Get a new calendar, set to mock the time when this was found
                            cal = new GregorianCalendar();
                            // The new calendar starts at the present moment, so its seconds and
                            // milliseconds come from now. The truncation when storing the match
                            // removes them.
                            cal.set( Calendar.MINUTE, minute );
                            cal.set( Calendar.HOUR_OF_DAY, hour );
                            cal.set( Calendar.DAY_OF_MONTH, dayOfMonth );
                            cal.set( Calendar.MONTH, month );
                            cal.set( Calendar.YEAR, year );

                            // Read the day-of-month, month & year
                            int snapshot_dayOfMonth = dayOfMonth;
                            int snapshot_month = month;
                            int snapshot_year = year;
                            // Reading fields forces the lenient calendar to normalise. For
                            // example, 31 April becomes 1 May and 30 February becomes 2 or 1
                            // March.
                            dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
                            month = cal.get( Calendar.MONTH );
                            year = cal.get( Calendar.YEAR );

                            // If the calendar normalised the date then try again from there
                            if( month != snapshot_month || dayOfMonth != snapshot_dayOfMonth || year != snapshot_year )
                            {
                                // Retries from the normalised date, keeping the current hour and
                                // minute.
                                continue;
                            }

                            // Match day-of-week
                            int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK );
                            // DAY_OF_WEEK runs 1 = Sunday to 7 = Saturday. Minus one gives 0 =
                            // Sunday to 6 = Saturday for the matcher.
                            if( dayOfWeekMatcher.match( dayOfWeek - 1 ) )
                            {
                                // Add to list
                                newMatches.add( ( cal.getTimeInMillis() / 60000 ) * 1000 * 60 );
                                // Keeps only this set's first match. The earliest across all sets
                                // is picked afterwards.
                                break; // Break out of inner while loop
                            }
                            else
                            {
                                // Increase day-of-month and zero-out hour & minutes
                                dayOfMonth++;
                                hour = 0;
                                minute = 0;
                                if( dayOfMonth > 31 )
                                {
                                    dayOfMonth = 1;
                                    month++;
                                    if( month > 11 )
                                    {
                                        month = 0;
                                        year++;
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Increase month and zero-out day-of-month, hour & minutes
                            month++;
                            // Month overflow past 11 is wrapped on a later pass, once minute and
                            // hour match.
                            dayOfMonth = 1;
                            hour = 0;
                            minute = 0;
                        }
                    }
                    else
                    {
                        // Increase hour and zero-out minutes
                        hour++;
                        // hour may now exceed 23; it wraps at the next minute match.
                        minute = 0;
                    }
                }
                else
                {
                    // Increase minutes
                    minute++;
                    // Minute overflow carries into the hour, which may itself exceed 23 until
                    // wrapped above.
                    if( minute > 59 )
                    {
                        minute = 0;
                        hour++;
                    }
                }
            }
        }

        // Stays Long.MAX_VALUE only when the pattern has no matcher sets.
        long firstMatch = Long.MAX_VALUE;
        for( long ts : newMatches )
        {
            if( ts < firstMatch ) firstMatch = ts;
        }

        // Return match nearest to now
        time = firstMatch;

        // The returned match becomes the new base, so the next call searches from one minute
        // later.
        return time;
    }

    /**
     * Returns the next prediction as a date object, at least one minute
     * after the previous one.
     *
     * @return A date instance representing the next time the pattern matches.
     */
    public synchronized Date nextMatchingDate()
    {
        return new Date( nextMatchingTime() );
    }
}
