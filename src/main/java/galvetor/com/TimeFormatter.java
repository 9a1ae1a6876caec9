/*
 * Turns the gap between a date and now into a short label: whole seconds, minutes, hours or days
 * below a week, else day and month in the default locale, with the year added when the two dates
 * fall in different calendar years.
 */
package galvetor.com;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Short relative times for tweets: "now", "42s", "5m", "3h", "6d", then the day ("14 Dec"), with
 * the year once it is another year's.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(Date date, Date now) {
        // Integer division truncates, so 119 s gives "1m" and 86399 s "23h"; a date after now
        // gives a negative count and so "now".
        long seconds = (now.getTime() - date.getTime()) / 1000;
        if (seconds < 1) return "now";
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return seconds / 60 + "m";
        if (seconds < 86400) return seconds / 3600 + "h";
        if (seconds < 7 * 86400) return seconds / 86400 + "d";
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        String pattern = (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) ? "d MMM" : "d MMM yyyy";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
