/*
 * Shows the leave list and the current leave balance in one fragment, fed by two cursor loaders on
 * the same loader callbacks. Loader 0 queries Leave rows newest first and is passed to the base
 * class, which handles the list cursor. Loader 1 is started in onActivityCreated, queries
 * LeaveBalance, and only fills the balance text above the list. A tap on a row hands the adapter's
 * Leave to the host through the contract.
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
import android.widget.TextView;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveBalance;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * All leaves, newest first (loader 0), under the leave balance (loader 1).
 */
public class LeavesListFragment
        extends
        BaseCursorListFragment<LeavesListFragment.LeavesListFragmentContract, LeavesAdapter> {

    /**
     * Set in onCreateView, so the balance branch of onLoadFinished relies on the view having been
     * created first.
     */
    private TextView mBalance;

    /**
     * Callback the host provides, reached through getContract(); onItemClick passes it the tapped
     * row as a Leave.
     */
    public interface LeavesListFragmentContract {
        public void onLeaveClicked(Leave leave);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.leaves_list, container, false);
        mBalance = (TextView) view.findViewById(R.id.leave_balance);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the balance loader is started here; id 1 routes to the LeaveBalance branches of
        // onCreateLoader and onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final CursorLoader loader = new CursorLoader(getActivity());
        // Every id other than 0 gets the balance URI with no sort order, so the ids here must stay
        // in step with onLoadFinished and onLoaderReset.
        if (id == 0) {
            loader.setUri(PocketContentProvider.getBaseUri(Leave.class));
            loader.setSortOrder("start_time desc");
        } else {
            loader.setUri(PocketContentProvider.getBaseUri(LeaveBalance.class));
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the leave cursor goes to the base class; the balance cursor is read here into the
        // text view and never goes to the adapter.
        if (loader.getId() == 0) {
            super.onLoadFinished(loader, cursor);
        } else {
            // Kept open with its notification URI, so a synced balance reloads this loader.
            cursor.setNotificationUri(getActivity().getContentResolver(),
                    PocketContentProvider.getBaseUri(LeaveBalance.class));
            // No row until the first LEAVE_BALANCE sync has stored one.
            LeaveBalance balance = CupboardFactory.cupboard().withCursor(cursor)
                    .get(LeaveBalance.class);
            // cupboard gives null for an empty cursor, so before any balance is stored the text is
            // cleared rather than showing a stale number.
            if (balance == null) {
                mBalance.setText(null);
            } else {
                // The same count picks both the number and the plural form of the day word, e.g. a
                // balance of 1 takes the singular form and 3 the plural in English.
                mBalance.setText(getString(R.string.leaves_list_balance, balance.balance,
                        getResources().getQuantityString(R.plurals.day, balance.balance)));
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The balance loader holds no adapter data, so its reset needs no work; the text view
        // keeps its last value.
        if (loader.getId() == 0) {
            super.onLoaderReset(loader);
        }
    }

    @Override
    protected LeavesAdapter createAdapter() {
        return new LeavesAdapter(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // position indexes the adapter's rows, so the Leave passed on is the one at that place in
        // the start_time descending order.
        getContract().onLeaveClicked(mAdapter.getItem(position));
    }
}
