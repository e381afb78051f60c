/*
 * Plain JUnit tests for cron pattern parsing and prediction. They cover five-field patterns with
 * steps, ranges and lists, "L" for the last day of the month, Sunday as either 0 or 7, patterns
 * joined with "|", and the refusal of malformed strings. assertNext starts a Predictor at a given
 * time and checks each following match in turn; at() builds local times with months counted from
 * 1.
 */
package com.taldetra.mob.android.scheduler.cron;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.junit.Test;

public class SchedulingPatternTest {

    private static long at(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar counts months from 0, hence month - 1.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    private static void assertNext(String pattern, long start, long... expected) {
        Predictor p = new Predictor(pattern, start);
        for (long e : expected) {
            // The pattern is the failure message, so a failed step names the pattern it came from.
            assertEquals(pattern, new java.util.Date(e), p.nextMatchingDate());
        }
    }

    /**
     * From a Monday at 19:30 the first pattern matches 20:00 that day, then jumps to Friday at
     * 8:00 and 10:00, because the hours stop at 20. The double space in the second pattern is read
     * as one separator.
     */
    @Test
    public void predictsTheTimesOfAScheduleTheConfigurationScreenWrites() {
        // Monday 14 December 2026, 19:30: the rest of Monday, then Friday from 8
        assertNext("0 8-20/2 * * 1,5", at(2026, 12, 14, 19, 30),
                at(2026, 12, 14, 20, 0), at(2026, 12, 18, 8, 0), at(2026, 12, 18, 10, 0));
        // two spaces in a row, as saveAlarm writes without From/To
        assertNext("0  */2 * * *", at(2026, 12, 14, 19, 30), at(2026, 12, 14, 20, 0), at(2026, 12, 14, 22, 0));
    }

    @Test
    public void joinedPatternsGiveTheEarliestOfEach() {
        // From Monday at 10:00 the joined pattern gives the earliest match of either part in turn:
        // Monday 18:00, Friday 9:30, Friday 18:00, then the next Monday 9:30.
        assertNext("30 9 * * 1,5|0 18 * * 1,5", at(2026, 12, 14, 10, 0),
                at(2026, 12, 14, 18, 0), at(2026, 12, 18, 9, 30), at(2026, 12, 18, 18, 0), at(2026, 12, 21, 9, 30));
        SchedulingPattern pattern = new SchedulingPattern("30 9 * * 1,5|0 18 * * 1,5");
        assertEquals(2, pattern.matcherSize);
        assertTrue(pattern.match(at(2026, 12, 18, 18, 0)));
        // A joined pattern keeps one matcher per part, and a time one minute past 18:00 matches
        // neither part.
        assertFalse(pattern.match(at(2026, 12, 18, 18, 1)));
    }

    @Test
    public void stepsRangesAndLists() {
        SchedulingPattern pattern = new SchedulingPattern("*/15 8-20/4 1,15-16 2-12/5 *");
        assertEquals("8-20/4", pattern.hourMatchers.get(0).asString());
        // toString rebuilds the pattern text field by field, so a parsed pattern prints back as it
        // was written.
        assertEquals("0 8-20/4 * * *", new SchedulingPattern("0 8-20/4 * * *").toString());
        for (int m = 0; m < 60; m++) {
            assertEquals(m % 15 == 0, pattern.minuteMatchers.get(0).match(m));
        }
        for (int h = 0; h < 24; h++) {
            assertEquals(h == 8 || h == 12 || h == 16 || h == 20, pattern.hourMatchers.get(0).match(h));
        }
        assertTrue(pattern.dayOfMonthMatchers.get(0).match(16));
        assertFalse(pattern.dayOfMonthMatchers.get(0).match(14));
        assertTrue(pattern.monthMatchers.get(0).match(7));
        assertFalse(pattern.monthMatchers.get(0).match(3));
        assertTrue(pattern.dayOfWeekMatchers.get(0) instanceof AlwaysTrueValueMatcher);
    }

    @Test
    public void lastDayOfMonthOnShortMonthsAndLeapYears() {
        // In a non-leap February, L falls on the 28th, then on the 31st and the 30th. With the
        // month fixed to 2, the next match is the 29th of the next leap February, and the 28th of
        // that leap month does not match L.
        assertNext("0 12 L * *", at(2027, 2, 1, 0, 0), at(2027, 2, 28, 12, 0), at(2027, 3, 31, 12, 0), at(2027, 4, 30, 12, 0));
        assertNext("0 12 L 2 *", at(2027, 3, 1, 0, 0), at(2028, 2, 29, 12, 0));
        assertFalse(new SchedulingPattern("0 12 L * *").match(at(2028, 2, 28, 12, 0)));
    }

    @Test
    public void sundayIsSevenAndZero() {
        // Saturday 19 December 2026, 21:00
        assertNext("*/15 8-20 * * 7", at(2026, 12, 19, 21, 0), at(2026, 12, 20, 8, 0), at(2026, 12, 20, 8, 15));
        // From Saturday at 21:00, day 7 and day 0 both give Sunday at 8:00, and the range 5-7 also
        // matches 0.
        assertNext("0 8 * * 0", at(2026, 12, 19, 21, 0), at(2026, 12, 20, 8, 0));
        assertTrue(new SchedulingPattern("0 8 * * 5-7").dayOfWeekMatchers.get(0).match(0));
    }

    @Test
    public void invalidPatternsAreRefused() {
        // Each string breaks one rule: it is empty, has four or six fields, has a value out of its
        // field's range, has letters, uses L outside the day of month, has a zero step, a reversed
        // range, an empty list entry, or a trailing "|".
        String[] invalid = { "", "0 8 * *", "0 8 * * * *", "60 * * * *", "* 24 * * *", "* * 0 * *", "* * * 13 *",
                "* * * * 8", "a * * * *", "L * * * *", "*/0 * * * *", "5-1 * * * *", "1,,2 * * * *", "0 8 * * *|" };
        for (String pattern : invalid) {
            try {
                new SchedulingPattern(pattern);
                fail("accepted \"" + pattern + "\"");
            } catch (InvalidPatternException expected) {
            }
        }
    }
}
