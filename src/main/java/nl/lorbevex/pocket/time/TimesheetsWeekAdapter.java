/*
 * CursorAdapter that shows one TimesheetSummary per row. Each row has the day of the month, a
 * weekday name from R.array.timesheet_days, and the booked time as plural hour and minute strings.
 * Rows are inflated from booked_time with a ViewHolder as their tag, which subclasses reuse. Both
 * date helpers share one Calendar, so they give correct results only when called one at a time.
 * Rows with no booked quantity are disabled.
 */
package nl.lorbevex.pocket.time;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.TimesheetSummary;
import nl.qbusict.cupboard.CupboardFactory;

class TimesheetsWeekAdapter extends CursorAdapter {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so the array lists the seven days starting on
     * Sunday.
     */
    private final String[] mDays;
    private final Calendar mCalendar = Calendar.getInstance();

    public TimesheetsWeekAdapter(Context context, Cursor c) {
        // The content-observer flag makes the adapter react when the cursor's data changes.
        super(context, c, FLAG_REGISTER_CONTENT_OBSERVER);
        mDays = context.getResources().getStringArray(R.array.timesheet_days);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TimesheetSummary summary = CupboardFactory.cupboard().withCursor(cursor).get(TimesheetSummary.class);

        ViewHolder holder = (ViewHolder) view.getTag();
        // Views are recycled and subclasses may have shown the progress or error view, so a
        // summary row resets all three visibilities first.
        holder.progress.setVisibility(View.GONE);
        holder.error.setVisibility(View.GONE);
        holder.date.setVisibility(View.VISIBLE);
        setDate(context, summary.date, holder);
        setTimeSummary(context, summary.getHours(), summary.getMinutes(), holder);
    }

    protected void setDate(Context context, Date date, TimesheetsWeekAdapter.ViewHolder holder) {
        holder.date.setText(getDate(date));
        // Example: a Monday gives DAY_OF_WEEK 2, so mDays[1] is shown.
        holder.day.setText(mDays[getDayIndex(date) - 1]);
    }

    protected void setTimeSummary(Context context, int hours, int minutes, ViewHolder holder) {
        // Zero hours and zero minutes show the "no time booked" text instead of "0 minutes".
        if (hours == 0 && minutes == 0) {
            holder.summary.setText(R.string.no_time_booked);
        } else {
            String h = null;
            // Hours appear only when positive. Minutes are always formatted, even as zero.
            if (hours > 0) {
                h = context.getResources().getQuantityString(R.plurals.hours, hours, hours);
            }
            String m = context.getResources().getQuantityString(R.plurals.minutes, minutes, minutes);

            // Example: 0 h 45 min shows only the minutes text. 2 h 0 min fills time_summary with
            // the hours text and the zero-minutes text.
            if (h == null) {
                holder.summary.setText(m);
            } else {
                holder.summary.setText(context.getString(R.string.time_summary, h, m));
            }
        }
    }

    private int getDayIndex(Date date) {
        // Uses the default time zone of the Calendar created with the adapter.
        mCalendar.setTime(date);
        return mCalendar.get(Calendar.DAY_OF_WEEK);
    }

    private CharSequence getDate(Date date) {
        mCalendar.setTime(date);
        return String.valueOf(mCalendar.get(Calendar.DATE));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        View view = LayoutInflater.from(context).inflate(R.layout.booked_time, viewGroup, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        TimesheetSummary item = getSummary(position);
        // Days whose summary has no positive quantity cannot be clicked.
        return item.quantity > 0;
    }

    protected Cursor getCursor(int index) {
        // CursorAdapter.getItem moves the shared cursor to the index and returns it, so read the
        // row before the next call moves it again.
        return (Cursor) super.getItem(index);
    }

    public TimesheetSummary getSummary(int index) {
        return CupboardFactory.cupboard().withCursor(getCursor(index)).get(TimesheetSummary.class);
    }

    /**
     * Caches the row's views from booked_time. The progress and error views start hidden, and
     * bindView and the drafts subclass change them.
     */
    static class ViewHolder {

        TextView date;
        TextView day;
        TextView summary;
        ProgressBar progress;
        View error;

        public ViewHolder(View view) {
            date = (TextView) view.findViewById(R.id.day_date);
            day = (TextView) view.findViewById(R.id.day_name);
            summary = (TextView) view.findViewById(R.id.summary);
            progress = (ProgressBar) view.findViewById(R.id.sending_progress);
            error = view.findViewById(R.id.submit_error);
        }

    }
}
