package app.util;

import java.util.TimeZone;

/**
 * Calendar days in the device's time zone, for LastOnlineChecker's offline countdown.
 */
public class DayUtils {
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The local calendar day of a time in milliseconds, as days since 1970-01-01.
     */
    public static long toDay(long millis) {
        // The local offset is added before dividing, so a time just after local midnight counts as
        // the new day. floorDiv keeps times before 1970 on the right day.
        return Math.floorDiv(millis + TimeZone.getDefault().getOffset(millis), DAY_IN_MILLIS);
    }

    /**
     * Whole days from the second day to the first: positive when the first is later.
     */
    public static int compareDays(long day, long otherDay) {
        // A plain difference cast to int. It is 0 for the same day.
        return (int) (day - otherDay);
    }
}
