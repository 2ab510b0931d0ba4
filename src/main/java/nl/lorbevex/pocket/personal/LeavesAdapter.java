/*
 * Turns rows of a leave cursor into list rows with a status icon or progress spinner, the leave
 * type and a date description whose wording depends on how long the leave lasts. Each bindView
 * reads a Leave from the cursor and then fetches its full LeaveType from the provider on the
 * calling thread. Row views are inflated once with a ViewHolder tag that bindView reuses. The
 * syncFlags value decides between spinner and icon, whether the error level is shown, and whether
 * the row can be clicked.
 */
package nl.lorbevex.pocket.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.util.Dates;
import nl.qbusict.cupboard.CupboardFactory;

@SuppressLint("SimpleDateFormat")
class LeavesAdapter extends CursorAdapter {

    /**
     * Icon image level used for a failed sync, in place of the leave's status code.
     */
    private static final int ERROR = 3;

    /**
     * Day number and full month name in the default locale, for example "3 March" in an English
     * locale.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("d MMMM");

    public LeavesAdapter(Context context) {
        // Starts without a cursor, so one must be swapped in before rows appear; the flag
        // registers a content observer on each cursor it gets.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Leave leave = CupboardFactory.cupboard().withCursor(cursor).get(Leave.class);
        // A missing type is replaced by an empty LeaveType so that setting the type text below
        // does not dereference null.
        if (leave.type != null) {
            leave.type = CupboardFactory.cupboard()
                    .withContext(context)
                    .get(PocketContentProvider.getBaseUri(LeaveType.class),
                            leave.type);
        } else {
            leave.type = new LeaveType();
        }

        ViewHolder holder = (ViewHolder) view.getTag();

        // 2: currently synchronising
        if (leave.syncFlags == 2) {
            holder.progress.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
        } else {
            holder.progress.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
        }

        // 4: synchronisation failed
        if (leave.syncFlags == 4) {
            holder.icon.setImageLevel(ERROR);
        } else {
            // With no sync error, the leave's status code is used directly as the icon's drawable
            // level.
            holder.icon.setImageLevel(leave.status_code);
        }

        holder.type.setText(leave.type.description);

        // The calendar days the leave touches, or 0 within one day; an end at midnight does not
        // touch that day. For example, 09:00 to 17:30 on one day gives 0 days and 8.5 hours, and
        // 09:00 to 17:00 the next day gives 2 days.
        int days = (int) Math.round((Dates.midnight(new Date(leave.end_time.getTime() - 1)).getTime()
                - Dates.midnight(leave.start_time).getTime()) / (double) DateUtils.DAY_IN_MILLIS);
        // The midnight difference counts gaps between days, so a span over two days gives 1 and is
        // raised to 2; the rounding above absorbs days of 23 or 25 hours at clock changes.
        if (days > 0) {
            days++;
        }
        // Exact length in hours, for example 09:00 to 12:30 gives 3.5.
        float hours = (leave.end_time.getTime() - leave.start_time.getTime()) / (float) DateUtils.HOUR_IN_MILLIS;

        // A same-day leave of 8.5 hours or more is shown as one whole day instead of as hours.
        if (days == 0 && hours >= 8.5f) {
            days = 1;
        }

        if (days == 1) {
            holder.description.setText(context.getString(
                    R.string.leave_description_single_day,
                    mDateFormat.format(leave.start_time)));
        } else if (days == 0) {
            // Chooses the whole-hour or the fractional format: 4.0 hours counts as whole, 3.5 does
            // not.
            boolean wholeHours = ((int) hours) == hours;
            String hoursPlural = context.getResources().getQuantityString(
                    R.plurals.hour, (int) Math.ceil(hours));
            holder.description.setText(context.getString(wholeHours
                    ? R.string.leave_description_hours
                    : R.string.leave_description_hours_fraction, mDateFormat
                            .format(leave.start_time), hours, hoursPlural));
        } else {
            // The end date is formatted from end_time itself, so a leave ending at midnight shows
            // that next day as its end although the day count leaves it out.
            String daysPlural = context.getResources().getQuantityString(
                    R.plurals.day, days);
            holder.description.setText(context.getString(
                    R.string.leave_description_days,
                    mDateFormat.format(leave.start_time),
                    mDateFormat.format(leave.end_time), days, daysPlural));
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.leaves_row, parent, false);
        // Holder created once per inflated row; bindView fetches it back through the tag.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public Leave getItem(int position) {
        // Reads only the fields stored in the row; unlike bindView it does not load the full type.
        Cursor cursor = (Cursor) super.getItem(position);
        return CupboardFactory.cupboard().withCursor(cursor).get(Leave.class);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows whose leave is being synchronised (flag 2) cannot be clicked; each call reads the
        // leave at that position from the cursor.
        return getItem(position).syncFlags != 2;
    }

    /**
     * Caches the row's child views so bindView does no view lookups.
     */
    private static class ViewHolder {
        private final ProgressBar progress;
        private final ImageView icon;
        private final TextView type;
        private final TextView description;

        public ViewHolder(View view) {
            this.icon = (ImageView) view.findViewById(R.id.leave_status);
            this.progress = (ProgressBar) view.findViewById(R.id.progress);
            this.type = (TextView) view.findViewById(R.id.type);
            this.description = (TextView) view.findViewById(R.id.description);
        }
    }
}
