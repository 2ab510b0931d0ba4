/*
 * Lists draft, sending and failed timesheets, and a long press opens a delete action mode with
 * multiple selection. mDeleteMode is non-null exactly while that mode is open. During that time
 * onCreateLoader leaves out rows being sent, and those rows are disabled. Choosing delete passes
 * the checked ids and the mode to the host. Closing the mode clears the checks, turns multiple
 * choice off and reloads the full list. Outside the mode, a click on an enabled row hands that
 * row's Timesheet to the host.
 */
package nl.lorbevex.pocket.time;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Timesheet;

public class TimesheetDraftsFragment extends BaseCursorListFragment<TimesheetDraftsFragment.TimesheetDraftsFragmentContract, CursorAdapter> implements AdapterView.OnItemLongClickListener {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timesheet_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view exists only once the view is created, so the long-click listener is
        // attached here.
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = new CursorLoader(getActivity());
        cursorLoader.setUri(PocketContentProvider.getBaseUri(Timesheet.class));
        // The selection depends on the mode state. That is why both action mode callbacks restart
        // loader 0 after changing mDeleteMode.
        if (mDeleteMode != null) {
            // Include errors
            cursorLoader.setSelection("syncFlags = 1 or syncFlags = 4");
        } else {
            cursorLoader.setSelection("syncFlags >= 1 and syncFlags <= 4"); // 1 = draft, 2 = sending, 4 = error
        }

        return cursorLoader;
    }

    @Override
    protected CursorAdapter createAdapter() {
        return new TimesheetsAdapter(getActivity(), null) {
            @Override
            protected void bindView(Timesheet timesheet, View view, Context context, Cursor cursor) {
                // The parent binds date, day name and time. Here syncFlags 2 swaps the date for a
                // progress bar and 4 swaps it for the error view.
                super.bindView(timesheet, view, context, cursor);

                TimesheetsWeekAdapter.ViewHolder holder = (TimesheetsWeekAdapter.ViewHolder) view.getTag();
                if (timesheet.syncFlags == 2) {
                    holder.date.setVisibility(View.INVISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                } else if (timesheet.syncFlags == 4) {
                    holder.date.setVisibility(View.INVISIBLE);
                    holder.error.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean isEnabled(int position) {
                // Rows with syncFlags 2 cannot be clicked or selected. This replaces
                // TimesheetsAdapter's rule that disables every row.
                return getItem(position).syncFlags != 2;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if (mAdapter.isEnabled(position)) {
            if (mDeleteMode != null) {
                // In multiple choice mode the list toggles the row's check before this listener
                // runs. A count of 0 therefore means the last checked row was just unchecked, and
                // the mode closes.
                if (getCheckedItemCount() == 0) {
                    mDeleteMode.finish();
                }

            } else {
                // mAdapter is typed as a CursorAdapter, so the cast reaches the getItem that
                // returns a parsed Timesheet.
                getContract().onDraftClicked(((TimesheetsAdapter) mAdapter).getItem(position));
            }
        }
    }

    /**
     * Counts only true entries, because unchecked positions can remain in the array as false.
     * Example: check 2 and 5, then uncheck 2, and the array is {2:false, 5:true}, so the count is
     * 1.
     */
    private int getCheckedItemCount() {
        int amount = 0;
        SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if (checkedItemPositions.valueAt(i)) {
                amount++;
            }
        }
        return amount;
    }

    private ActionMode mDeleteMode;

    @Override
    public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
        // A second long press while the mode is open starts nothing new.
        if (mDeleteMode != null) {
            return false;
        }
        mDeleteMode = getSherlockActivity().startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.add(R.string.delete_draft).setIcon(R.drawable.ic_action_delete_inverse).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The order matters: the field is cleared first so the loader restart below
                // selects all draft states again. The checks are removed before choices are
                // cleared and the list is laid out again.
                mDeleteMode = null;
                clearChecked();
                getListView().clearChoices();
                getListView().requestLayout();
                // Switching back to no choice mode is posted, so it runs on a later pass of the
                // list's message queue instead of inside this callback.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
                    }
                });
                getLoaderManager().restartLoader(0, null, TimesheetDraftsFragment.this);
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The field is set here as well as from startActionMode's return value.
                // restartLoader can call onCreateLoader before startActionMode returns, and that
                // call must already see delete mode.
                mDeleteMode = mode;
                getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                getLoaderManager().restartLoader(0, null, TimesheetDraftsFragment.this);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // The checked ids are the adapter's row ids from the cursor. Deleting them and
                // closing the mode are left to the host.
                getContract().onDeleteDrafts(getListView().getCheckedItemIds(), mode);
                return true;
            }
        });
        // The long-pressed row starts checked, so the mode opens with one selection.
        getListView().setItemChecked(position, true);
        return true;
    }

    protected void clearChecked() {
        SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            // Each recorded position is set to false, including those already false, which is
            // harmless.
            getListView().setItemChecked(checkedItemPositions.keyAt(i), false);
        }
    }

    /**
     * Must be implemented by the host activity, which BaseCursorListFragment's getContract returns
     * as this type.
     */
    public interface TimesheetDraftsFragmentContract {
        public void onDraftClicked(Timesheet item);

        public void onDeleteDrafts(long[] checkedItemIds, ActionMode actionMode);
    }
}
