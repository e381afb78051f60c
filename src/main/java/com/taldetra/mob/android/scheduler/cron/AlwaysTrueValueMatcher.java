package com.taldetra.mob.android.scheduler.cron;

/**
 * ValueMatcher that always matches
 */
class AlwaysTrueValueMatcher implements ValueMatcher
{
    public boolean match( int value )
    {
        // Always return true;
        return true;
    }

    /**
     * Serialised as the wildcard field, matching every value.
     */
    public String asString() {
        return "*";
    }
}
