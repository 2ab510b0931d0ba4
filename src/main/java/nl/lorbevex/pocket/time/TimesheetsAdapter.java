/*
 * Row adapter that uses the week adapter's layout and ViewHolder but binds one Timesheet per row.
 * Each row shows date, weekday and booked time, then the timesheet's activity description replaces
 * the weekday. The Timesheet is read from the cursor row with cupboard. Subclasses add to rows by
 * overriding the four-argument bindView.
 */
package nl.lorbevex.pocket.time;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Timesheet;
import nl.qbusict.cupboard.CupboardFactory;

public class TimesheetsAdapter extends TimesheetsWeekAdapter {
    public TimesheetsAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Parsing the row once and passing the Timesheet on lets subclasses work with the object
        // instead of reading the cursor again.
        Timesheet timesheet = CupboardFactory.cupboard().withCursor(cursor).get(Timesheet.class);
        bindView(timesheet, view, context, cursor);
    }

    protected void bindView(Timesheet timesheet, View view, Context context, Cursor cursor) {
        if (timesheet.activity != null) {
            // Fetches the activity from the provider by the stored reference, one query for each
            // row that is bound.
            timesheet.activity = CupboardFactory.cupboard().withContext(context).get(PocketContentProvider.getBaseUri(Activity.class), timesheet.activity);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        // setDate writes the weekday into holder.day. The branch below then overwrites it, so the
        // description or the unknown text always wins.
        setDate(context, timesheet.date, holder);
        setTimeSummary(context, timesheet.getHours(), timesheet.getMinutes(), holder);

        if (timesheet.activity != null && !TextUtils.isEmpty(timesheet.activity.description)) {
            holder.day.setText(timesheet.activity.description);
        } else {
            holder.day.setText(R.string.activity_unknown);
        }
    }

    @Override
    public Timesheet getItem(int index) {
        // Returns the row parsed as a Timesheet instead of the Cursor that CursorAdapter's getItem
        // returns.
        return CupboardFactory.cupboard().withCursor(getCursor(index)).get(Timesheet.class);
    }

    @Override
    public boolean isEnabled(int position) {
        // Disables every row. TimesheetDraftsFragment's subclass overrides this.
        return false;
    }
}
