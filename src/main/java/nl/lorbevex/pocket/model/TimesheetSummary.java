/*
 * Day total with the same minute rounding as Timesheet: 7.75 hours gives 465 minutes, which is 7
 * hours and 45 minutes.
 */
package nl.lorbevex.pocket.model;

import java.util.Date;

/**
 * Hours booked on one day; computed by the content provider, never stored.
 */
public class TimesheetSummary {
    public Long _id;
    public Date date;
    /** Hours, e.g. 1.5 for an hour and a half. */
    public float quantity;

    public TimesheetSummary() {
    }

    public int getHours() {
        return Math.round(quantity * 60) / 60;
    }

    public int getMinutes() {
        return Math.round(quantity * 60) % 60;
    }
}
