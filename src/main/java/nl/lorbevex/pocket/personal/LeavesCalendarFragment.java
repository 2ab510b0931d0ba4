/*
 * Shows a month calendar above a list of the leaves on the selected day, running two loaders
 * against the leaves URI. Loader 0 feeds the list adapter with leaves overlapping the selected
 * day; loader 1 fetches leaves overlapping the range reported by the calendar's month change and
 * marks each day they cover. A day click restarts loader 0 and passes the date to the host, and a
 * month change restarts both loaders. Clicking a list row hands its leave to the host contract.
 */
package nl.lorbevex.pocket.personal;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Calendar;
import java.util.Date;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.util.Dates;
import nl.lorbevex.pocket.widget.calendar.CalendarView;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

public class LeavesCalendarFragment
        extends
        BaseCursorListFragment<LeavesCalendarFragment.LeavesCalendarFragmentContract, LeavesAdapter>
        implements CalendarView.OnDayClickedListener, CalendarView.OnMonthChangedListener {
    /**
     * Range reported by the calendar through onMonthChanged; before that, on a fresh start, both
     * are today's midnight.
     */
    private Date mStartDate;
    private Date mEndDate;
    /**
     * Day whose leaves the list shows; saved as epoch milliseconds across recreation.
     */
    private Date mSelectedDate;
    private CalendarView mCalendarView;

    /**
     * Implemented by the host activity, which gets clicked leaves and chosen dates.
     */
    public interface LeavesCalendarFragmentContract {
        public void onLeaveClicked(Leave leave);

        public void onDateSelected(Date date);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mStartDate = Dates.midnight(new Date());
            mEndDate = mStartDate;
            // Midnight of today, the lower bound of the day window.
            mSelectedDate = Dates.midnight(new Date());
        } else {
            mSelectedDate = new Date(savedInstanceState.getLong("selected"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("selected", mSelectedDate.getTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaves_calendar, container, false);

        mCalendarView = (CalendarView) view.findViewById(R.id.calendar);
        mCalendarView.setOnDayClickedListener(this);
        mCalendarView.setOnMonthChangedListener(this);
        // Opens the calendar on the selected date, today on a fresh start.
        mCalendarView.setDate(mSelectedDate, true);

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(PocketContentProvider.getBaseUri(Leave.class));

        // Loader 0 is the day list; any other id is the range query used for the calendar marks.
        if (id == 0) {
            // The day window is [selected, next midnight). The third clause catches leaves that
            // start before the day and end at or after its end, so they cover it completely.
            long nextDay = Dates.nextMidnight(mSelectedDate).getTime();
            loader.setSelection("(start_time >= " + mSelectedDate.getTime()
                    + " and start_time < " + nextDay + ") or (end_time >= "
                    + mSelectedDate.getTime() + " and end_time < " + nextDay
                    + ") or (start_time < " + mSelectedDate.getTime()
                    + " and end_time >= " + nextDay + ")");
        } else {
            // The same three overlap clauses for [mStartDate, mEndDate); epoch milliseconds are
            // put into the SQL text directly instead of as bound arguments.
            loader.setSelection("(start_time >= " + mStartDate.getTime()
                    + " and start_time < " + mEndDate.getTime()
                    + ") or (end_time >= " + mStartDate.getTime()
                    + " and end_time < " + mEndDate.getTime() + ") or (start_time < "
                    + mStartDate.getTime() + " and end_time >= " + mEndDate.getTime() + ")");
        }

        return loader;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Ties the cursor to the leaves URI so changes to leaves reach observers of this cursor.
        cursor.setNotificationUri(
                getActivity().getContentResolver(),
                PocketContentProvider.getBaseUri(Leave.class));

        if (loader.getId() == 0) {
            // Only the day query goes to the base class; the range cursor is consumed here for
            // marking and not kept.
            super.onLoadFinished(loader, cursor);
        } else {
            Calendar calendar = Calendar.getInstance();

            QueryResultIterable<Leave> itr = CupboardFactory.cupboard().withCursor(cursor).iterate(
                    Leave.class);
            for (Leave leave : itr) {
                // Marks every day from the start's midnight while that midnight is before the end:
                // Monday 09:00 to Wednesday 00:00 marks Monday and Tuesday, and 09:00 to 17:00
                // marks its one day.
                calendar.setTime(Dates.midnight(leave.start_time));
                while (calendar.getTimeInMillis() < leave.end_time.getTime()) {
                    mCalendarView.markDate(calendar.getTime());
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }

    @Override
    protected LeavesAdapter createAdapter() {
        return new LeavesAdapter(getActivity());
    }

    @Override
    public void onDayClicked(Date date) {
        mSelectedDate = date;
        // Only the day list reloads, since the marks do not depend on the selection.
        getLoaderManager().restartLoader(0, null, this);
        getContract().onDateSelected(date);
    }

    @Override
    public void onMonthChanged(Date start, Date end) {
        mStartDate = start;
        mEndDate = end;
        // The day list reloads as well as the marks for the new range.
        getLoaderManager().restartLoader(0, null, this);
        getLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
            long id) {
        // The leave comes straight from the cursor without its type loaded; the host reloads type
        // and reason.
        getContract().onLeaveClicked(mAdapter.getItem(position));
    }
}
