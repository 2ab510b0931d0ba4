/*
 * Lists the timesheets in a 24-hour window that starts at a given time and whose syncFlags equal
 * 8, shown through TimesheetsAdapter. newInstance puts the start into the fragment arguments, so
 * it survives recreation. onCreate reads it back before the loader needs it.
 */
package nl.lorbevex.pocket.time;

import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Timesheet;

public class TimesheetDayDetailFragment extends BaseCursorListFragment {
    private long mDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the fragment was made by newInstance, so creating it directly
        // fails here.
        mDate = getArguments().getLong("date");
    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        CursorLoader cursorLoader = new CursorLoader(getActivity());
        cursorLoader.setUri(PocketContentProvider.getBaseUri(Timesheet.class));
        // The window is half-open: a timesheet exactly at the next start belongs to the next day.
        cursorLoader.setSelection("date >= ? and date < ? and syncFlags = 8");
        // Example: mDate 0 gives the arguments "0" and "86400000", matching dates from 0 up to
        // 86399999.
        cursorLoader.setSelectionArgs(new String[]{String.valueOf(mDate), String.valueOf(mDate + DateUtils.DAY_IN_MILLIS)});
        return cursorLoader;
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new TimesheetsAdapter(getActivity(), null);
    }

    /**
     * Keeps the date in the arguments bundle rather than a field, so the framework restores it on
     * recreation.
     */
    public static TimesheetDayDetailFragment newInstance(long date) {
        Bundle args = new Bundle();
        args.putLong("date", date);
        TimesheetDayDetailFragment fragment = new TimesheetDayDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
