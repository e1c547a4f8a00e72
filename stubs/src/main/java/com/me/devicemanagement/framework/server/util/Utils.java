/* Stand-in for the host server's Utils: formats epoch-millisecond times as the user-facing date strings of the web
 * client, in the server's time zone. */
package com.me.devicemanagement.framework.server.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Utils {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a", Locale.ENGLISH);
    private static final DateTimeFormatter EVENT_TIME_FORMAT = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH);
    private static final String NOT_AVAILABLE = "--";

    /** A time for display, e.g. "Mar 05, 2024 04:07 PM"; "--" when there is no time. */
    public static String getTime(Long millis) {
        return format(millis, TIME_FORMAT);
    }

    /** The time of an event, with seconds, e.g. "Mar 05, 2024 04:07:31 PM". */
    public static String getEventTime(Long millis) {
        return format(millis, EVENT_TIME_FORMAT);
    }

    private static String format(Long millis, DateTimeFormatter formatter) {
        if (millis == null) {
            return NOT_AVAILABLE;
        }
        return formatter.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }
}
