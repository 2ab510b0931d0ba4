/*
 * Hosts the leave screens in one fragment container, switching between a list fragment and a
 * calendar fragment through the options menu, and opens BookLeaveActivity for new or clicked
 * leaves. mListMode records which fragment is shown; it decides which menu toggle is visible and
 * whether a new leave starts now or on the date the calendar last reported through onDateSelected.
 * Both the mode and the selected date go into the saved instance state and are read back on
 * recreation, while the fragment manager restores the fragment itself. Each onCreate, including
 * recreation, requests a sync of the leave balance and the leaves.
 */
package nl.lorbevex.pocket.personal;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.qbusict.cupboard.CupboardFactory;

public class LeavesActivity extends BaseActivity implements
        LeavesListFragment.LeavesListFragmentContract, LeavesCalendarFragment.LeavesCalendarFragmentContract {

    /**
     * Matched as a prefix of a leave type description to pick the type of a new leave.
     */
    private static final String DEFAULT_TYPE_NAME = "Vakantie";

    private MenuItem mListMenu;
    private MenuItem mCalendarMenu;

    /**
     * Starts as the moment the activity is constructed, time of day included; replaced by
     * onDateSelected or by the saved state.
     */
    private Date mSelectedDate;

    /**
     * True while the list fragment is shown; decides the visible menu toggle and the start date of
     * a new leave.
     */
    private boolean mListMode;

    public LeavesActivity() {
        mSelectedDate = new Date();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.single_fragment);
        // A fresh start shows the list, matching the fragment added below; on recreation the saved
        // value overwrites this.
        mListMode = true;
        // A fragment is added only on a fresh start, because on recreation the fragment manager
        // already restores the one that was showing.
        if (state == null) {
            LeavesListFragment fragment = new LeavesListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment, fragment, "list").commit();
        } else {
            mListMode = state.getBoolean("list");
            // Reads back the epoch milliseconds written in onSaveInstanceState.
            mSelectedDate = new Date(state.getLong("selected"));
        }

        requestSync(false, PocketSyncHelper.Type.LEAVE_BALANCE, PocketSyncHelper.Type.LEAVES);
    }

    private boolean isListMode() {
        return mListMode;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("list", mListMode);
        outState.putLong("selected", mSelectedDate.getTime());
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only the toggle to the other view is shown: in list mode the calendar item is visible
        // and the list item hidden. Both fields must have been set by onCreateOptionsMenu first.
        mListMenu.setVisible(!isListMode());
        mCalendarMenu.setVisible(isListMode());

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.leaves, menu);

        mListMenu = menu.findItem(R.id.menu_view_list);
        mCalendarMenu = menu.findItem(R.id.menu_view_calendar);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base activity gets the first chance at every item; this screen's items are handled
        // only when it returns false.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
        case R.id.menu_view_calendar:
            showCalendarView();
            return true;
        case R.id.menu_view_list:
            showListView();
            return true;
        case R.id.menu_add_leave:
            addNewLeave();
            return true;
        }

        return false;
    }

    private void showCalendarView() {
        LeavesCalendarFragment fragment = new LeavesCalendarFragment();
        // Replace rather than add keeps a single view fragment in the container; the tag
        // "calendar" pairs with "list" used for the list fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_fragment, fragment, "calendar")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
        mListMode = false;
        // Rebuilds the menu so onPrepareOptionsMenu swaps which toggle is visible.
        supportInvalidateOptionsMenu();
    }

    private void showListView() {
        LeavesListFragment fragment = new LeavesListFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.single_fragment, fragment, "list")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();
        mListMode = true;
        supportInvalidateOptionsMenu();
    }

    /**
     * Builds an unsaved leave and passes it to BookLeaveActivity in the "leave" extra.
     */
    private void addNewLeave() {
        Leave leave = new Leave();
        leave.start_time = new Date();
        leave.end_time = new Date();

        // In calendar mode the leave starts and ends on the selected date instead of now; both
        // fields then refer to the same Date object.
        if (!mListMode) {
            leave.start_time = mSelectedDate;
            leave.end_time = mSelectedDate;
        }

        // The SQLite || operator appends '%' to the bound argument, so the LIKE matches any
        // description starting with DEFAULT_TYPE_NAME, and get yields a single matching row.
        leave.type = CupboardFactory.cupboard()
                .withContext(this)
                .query(PocketContentProvider.getBaseUri(LeaveType.class), LeaveType.class)
                .withSelection("description like ?||'%'", DEFAULT_TYPE_NAME)
                .get();

        // new, not yet synchronised leave
        leave.syncFlags = 1;
        leave.setAllDay();
        leave.allDay = true;
        Intent intent = new Intent(this, BookLeaveActivity.class);
        intent.putExtra("leave", leave);
        startActivity(intent);
    }

    /**
     * Called when a leave is clicked on from the list view or calendar view.
     */
    @Override
    public void onLeaveClicked(Leave leave) {
        // The reason is optional, so it is reloaded from the provider only when the leave carries
        // one.
        if (leave.reason != null) {
            leave.reason = CupboardFactory.cupboard()
                    .withContext(this)
                    .get(PocketContentProvider.getBaseUri(LeaveReason.class), leave.reason);
        }

        // Unlike the reason, the type is reloaded without a null check.
        leave.type = CupboardFactory.cupboard()
                .withContext(this)
                .get(PocketContentProvider.getBaseUri(LeaveType.class), leave.type);

        Intent intent = new Intent(this, BookLeaveActivity.class);
        intent.putExtra("leave", leave);
        startActivity(intent);
    }

    /**
     * Called when the user selects a date in the calendar view.
     */
    @Override
    public void onDateSelected(Date date) {
        // Only stored here; it takes effect the next time addNewLeave runs in calendar mode, and
        // it is saved with the instance state.
        mSelectedDate = date;
    }
}
