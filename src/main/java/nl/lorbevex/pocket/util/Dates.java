package nl.lorbevex.pocket.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class Dates {
    /** Get the date of monday this week, at midnight. */
    public static Date mondayThisWeek() {
        Calendar cal = Calendar.getInstance();

        /* Start from midnight today. */
        cal.setTime(midnight(new Date()));
        // Relies on Sunday=1 through Saturday=7.
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        /* Monday is 2 because Sunday=1. Subtract that to get back to monday; a Sunday goes back six days. */
        cal.add(Calendar.DAY_OF_MONTH, -((dow + 5) % 7));

        return cal.getTime();
    }

    /** Get a date but set it to midnight. */
    public static Date midnight(Date in) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(in);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Get midnight at the start of the next calendar day; a day may last 23 or 25 hours. */
    public static Date nextMidnight(Date in) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(midnight(in));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** Format a date as an ISO string in UTC. */
    public static String getIsoDate(Date date) {
        // The zone suffix is literal text; it is only right because the formatter is set to UTC
        // below.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'GMT+00:00'");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }
}
