/*
 * Shows timesheet summaries for the week starting this Monday at midnight. They are loaded from
 * the content provider by a cursor loader. A click on an enabled row is passed to the host's
 * contract as a TimesheetSummary.
 */
package nl.lorbevex.pocket.time;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.TimesheetSummary;
import nl.lorbevex.pocket.util.Dates;

public class TimesheetsWeekFragment extends BaseCursorListFragment<TimesheetsWeekFragment.TimesheetSummaryFragmentContract, TimesheetsWeekAdapter> {
    public interface TimesheetSummaryFragmentContract {
        void onClickSummary(TimesheetSummary summary);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        // The week start comes from the device's current date at the moment the loader is created.
        loader.setUri(PocketContentProvider.getTimesheetSummaryUri(Dates.mondayThisWeek()));
        return loader;
    }

    @Override
    protected TimesheetsWeekAdapter createAdapter() {
        return new TimesheetsWeekAdapter(getActivity(), null);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows the adapter reports as disabled are ignored, so only enabled rows reach
        // onClickSummary.
        if (mAdapter.isEnabled(position))
            getContract().onClickSummary(mAdapter.getSummary(position));
    }
}
