/*
 * Returns the default zone's standard UTC offset in seconds, ignoring daylight saving; UTC+8 gives
 * 28800.
 */
package ecg.analysis;

import java.util.TimeZone;

public class TimeUtil {
    public static int getUtcOffsetSeconds() {
        int utcOffset = TimeZone.getDefault().getRawOffset();
        return (utcOffset/1000);
    }
}
