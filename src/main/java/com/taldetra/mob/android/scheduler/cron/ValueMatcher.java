package com.taldetra.mob.android.scheduler.cron;

/**
 * Generic interface to matchers
 */
public interface ValueMatcher
{
    /**
     * Match the specified input value
     *
     * @param value The value to test for a match
     * @return TRUE if matches this
     */
    public boolean match( int value );

    /**
     * Returns a representation string of this matcher
     *
     * @return A string representing this matcher
     */
    public String asString();
}
