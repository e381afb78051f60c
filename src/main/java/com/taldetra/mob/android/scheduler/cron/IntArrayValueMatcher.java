/*
 * Matches a cron field value by scanning the values SchedulingPattern expanded from that field;
 * for example "1-5/2" gives 1, 3 and 5, so 3 matches and 4 does not. asString hands back the field
 * text as written.
 */
package com.taldetra.mob.android.scheduler.cron;

import java.util.ArrayList;

/**
 * ValueMatcher that matches the values of a list
 */
class IntArrayValueMatcher implements ValueMatcher
{
    /**
     * The field as written in the pattern
     */
    private final String asString;

    private final int[] values;

    public IntArrayValueMatcher( String asString, ArrayList<Integer> values )
    {
        this.asString = asString;
        // The values are copied into an array, so later changes to the list passed in do not
        // affect matching; an empty list matches nothing.
        this.values = new int[values.size()];
        for( int i = 0; i < this.values.length; i++ )
        {
            this.values[i] = values.get( i );
        }
    }

    public boolean match( int value )
    {
        for( int v : values )
        {
            if( v == value ) return true;
        }
        return false;
    }

    public String asString()
    {
        return asString;
    }
}
