/*
 * Formats the calendar's instant as an ISO 8601 timestamp in the default time zone, inserting a
 * colon into the offset: "+0200" becomes "+02:00" (characters 22 onward).
 */
package app.sync;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    public static String formatIso8601(Calendar calendar) {
        Date date = calendar.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String result = dateFormat.format(date);
        return result.substring(0, 22) + ":" + result.substring(22);
    }
}
