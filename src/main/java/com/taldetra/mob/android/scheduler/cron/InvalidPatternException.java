package com.taldetra.mob.android.scheduler.cron;

/**
 * Thrown when a scheduling pattern does not parse.
 */
public class InvalidPatternException extends RuntimeException
{
    public InvalidPatternException( String message )
    {
        super( message );
    }
}
