package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A scheduling pattern: one or more five-field patterns joined by "|". The fields are minute
 * (0-59), hour (0-23), day of month (1-31, or L for the last day), month (1-12) and day of week
 * (0-6 from Sunday; 7 is Sunday too). A field is "*", a number, a range "a-b", a step "*&#47;n", "a-b/n" or
 * "a/n" (from a to the highest value), or a comma list of those.
 */
public class SchedulingPattern
{
    /**
     * The marker DayOfMonthValueMatcher looks for when the day of month field holds "L"
     */
    static final int LAST_DAY_OF_MONTH = 32;

    private static final int MINUTE = 0;
    private static final int HOUR = 1;
    private static final int DAY_OF_MONTH = 2;
    private static final int MONTH = 3;
    private static final int DAY_OF_WEEK = 4;
    private static final int[] MIN_VALUES = { 0, 0, 1, 1, 0 };
    private static final int[] MAX_VALUES = { 59, 23, 31, 12, 7 };

    private final String asString;

    public ArrayList<ValueMatcher> minuteMatchers = new ArrayList<ValueMatcher>();
    public ArrayList<ValueMatcher> hourMatchers = new ArrayList<ValueMatcher>();
    public ArrayList<ValueMatcher> dayOfMonthMatchers = new ArrayList<ValueMatcher>();
    public ArrayList<ValueMatcher> monthMatchers = new ArrayList<ValueMatcher>();
    public ArrayList<ValueMatcher> dayOfWeekMatchers = new ArrayList<ValueMatcher>();

    /**
     * How many patterns are joined, one matcher of each list for each
     */
    public int matcherSize = 0;

    public SchedulingPattern( String pattern ) throws InvalidPatternException
    {
        this.asString = pattern;
        for( String localPattern : pattern.split( "\\|", -1 ) )
        {
            // saveAlarm may write two spaces in a row
            String[] fields = localPattern.trim().split( " +" );
            if( fields.length != 5 )
            {
                throw new InvalidPatternException( "invalid pattern: \"" + localPattern + "\"" );
            }
            minuteMatchers.add( buildValueMatcher( fields[MINUTE], MINUTE ) );
            hourMatchers.add( buildValueMatcher( fields[HOUR], HOUR ) );
            dayOfMonthMatchers.add( buildValueMatcher( fields[DAY_OF_MONTH], DAY_OF_MONTH ) );
            monthMatchers.add( buildValueMatcher( fields[MONTH], MONTH ) );
            dayOfWeekMatchers.add( buildValueMatcher( fields[DAY_OF_WEEK], DAY_OF_WEEK ) );
            matcherSize++;
        }
    }

    private static ValueMatcher buildValueMatcher( String field, int type ) throws InvalidPatternException
    {
        if( "*".equals( field ) )
        {
            return new AlwaysTrueValueMatcher();
        }
        ArrayList<Integer> values = new ArrayList<Integer>();
        for( String element : field.split( ",", -1 ) )
        {
            if( type == DAY_OF_MONTH && "L".equals( element ) )
            {
                values.add( LAST_DAY_OF_MONTH );
                continue;
            }
            int step = 1;
            String range = element;
            int slash = element.indexOf( '/' );
            if( slash >= 0 )
            {
                step = parseValue( element.substring( slash + 1 ), 1, MAX_VALUES[type] );
                range = element.substring( 0, slash );
            }
            int from = MIN_VALUES[type];
            int to = MAX_VALUES[type];
            if( !"*".equals( range ) )
            {
                int dash = range.indexOf( '-' );
                from = parseValue( dash > 0 ? range.substring( 0, dash ) : range, MIN_VALUES[type], MAX_VALUES[type] );
                if( dash > 0 ) to = parseValue( range.substring( dash + 1 ), from, MAX_VALUES[type] );
                else if( slash < 0 ) to = from;
            }
            for( int v = from; v <= to; v += step )
            {
                // Sunday is matched as 0
                values.add( type == DAY_OF_WEEK && v == 7 ? 0 : v );
            }
        }
        if( type == DAY_OF_MONTH )
        {
            return new DayOfMonthValueMatcher( field, values );
        }
        return new IntArrayValueMatcher( field, values );
    }

    private static int parseValue( String value, int min, int max ) throws InvalidPatternException
    {
        try
        {
            int i = Integer.parseInt( value );
            if( i >= min && i <= max ) return i;
        }
        catch( NumberFormatException e )
        {
        }
        throw new InvalidPatternException( "invalid value \"" + value + "\", expected " + min + "-" + max );
    }

    /**
     * True when any of the joined patterns matches the minute of millis, in the default time zone.
     */
    public boolean match( long millis )
    {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis( millis );
        int minute = cal.get( Calendar.MINUTE );
        int hour = cal.get( Calendar.HOUR_OF_DAY );
        int dayOfMonth = cal.get( Calendar.DAY_OF_MONTH );
        int month = cal.get( Calendar.MONTH ) + 1;
        int dayOfWeek = cal.get( Calendar.DAY_OF_WEEK ) - 1;
        boolean isLeapYear = cal.isLeapYear( cal.get( Calendar.YEAR ) );
        for( int i = 0; i < matcherSize; i++ )
        {
            ValueMatcher dayOfMonthMatcher = dayOfMonthMatchers.get( i );
            boolean dayOfMonthMatches = dayOfMonthMatcher instanceof DayOfMonthValueMatcher
                    ? ( (DayOfMonthValueMatcher) dayOfMonthMatcher ).match( dayOfMonth, month, isLeapYear )
                    : dayOfMonthMatcher.match( dayOfMonth );
            if( minuteMatchers.get( i ).match( minute )
                    && hourMatchers.get( i ).match( hour )
                    && dayOfMonthMatches
                    && monthMatchers.get( i ).match( month )
                    && dayOfWeekMatchers.get( i ).match( dayOfWeek ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern as written
     */
    @Override
    public String toString()
    {
        return asString;
    }
}
