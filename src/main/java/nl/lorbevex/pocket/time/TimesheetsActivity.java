/*
 * Tabbed screen with a Drafts tab and a Submitted tab in a ViewPager. It hosts both list fragments
 * and the confirmation dialog. On first creation it starts a timesheet sync and shows
 * indeterminate progress while such a sync runs. It opens TimeRegistrationActivity for a new
 * timesheet or a clicked draft, and TimesheetDayDetailActivity for a clicked summary. Deleting
 * drafts takes two steps: onDeleteDrafts stores the ids and action mode and shows a dialog, and
 * onConfirm deletes them in one batch and closes the mode.
 */
package nl.lorbevex.pocket.time;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.common.ConfirmationDialogFragment;
import nl.lorbevex.pocket.common.TabsAdapter;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.model.TimesheetSummary;
import nl.lorbevex.pocket.util.Dates;
import nl.qbusict.cupboard.CupboardFactory;

public class TimesheetsActivity extends BaseActivity implements TimesheetsWeekFragment.TimesheetSummaryFragmentContract, TimesheetDraftsFragment.TimesheetDraftsFragmentContract, ConfirmationDialogFragment.ConfirmationDialogFragmentContract {

    private TabsAdapter mTabsAdapter;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        mViewPager = new ViewPager(this);
        // A view id lets the pager's saved state be matched back to it after recreation.
        mViewPager.setId(R.id.pager);
        setContentView(mViewPager);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mTabsAdapter = new TabsAdapter(this, mViewPager);
        mTabsAdapter.addTab(supportActionBar.newTab().setText(R.string.tab_drafts), TimesheetDraftsFragment.class, null);
        mTabsAdapter.addTab(supportActionBar.newTab().setText(R.string.tab_submitted), TimesheetsWeekFragment.class, null);

        mViewPager.setAdapter(mTabsAdapter);

        // Restores the tab index and the drafts a restored confirmation dialog deletes.
        if (savedInstanceState != null) {
            // Falls back to the first tab when no index was saved.
            supportActionBar.setSelectedNavigationItem(savedInstanceState.getInt("tab", 0));
            mDeleteDraftsPendingIds = savedInstanceState.getLongArray("delete");
        }

        // The spinner stays hidden until onStartSync reports a timesheet sync.
        getSherlock().setProgressBarIndeterminateVisibility(false);
        if (savedInstanceState == null) {
            // Syncs only on first creation, so a rotation does not start another sync.
            requestSync(true, PocketSyncHelper.Type.TIMESHEETS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
        // Puts null when no deletion is pending, and getLongArray then returns null on restore.
        outState.putLongArray("delete", mDeleteDraftsPendingIds);
    }

    @Override
    protected void onStartSync(PocketSyncHelper.Type type) {
        super.onStartSync(type);

        if (type == PocketSyncHelper.Type.TIMESHEETS) {
            getSherlock().setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    protected void onSyncComplete(PocketSyncHelper.Type type, boolean error, int newItems) {
        super.onSyncComplete(type, error, newItems);

        if (type == PocketSyncHelper.Type.TIMESHEETS) {
            getSherlock().setProgressBarIndeterminateVisibility(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.timesheets, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Items handled by the base class take priority over this screen's own menu.
        if (super.onMenuItemSelected(featureId, item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_add_timesheet:
                addTimesheet();
                return true;
        }
        return false;
    }

    private void addTimesheet() {
        Timesheet timesheet = new Timesheet();
        timesheet.date = new Date();
        // A new timesheet starts at the current time with zero quantity. Unlike the timer's
        // submit, it is opened without waiting for a result.
        timesheet.quantity = 0;
        Intent intent = new Intent(this, TimeRegistrationActivity.class);
        intent.putExtra("registration", timesheet);
        startActivity(intent);

    }

    @Override
    public void onClickSummary(TimesheetSummary item) {
        Intent intent = new Intent(this, TimesheetDayDetailActivity.class);
        // The day is reduced to midnight, so the detail screen's 24-hour window starts at the
        // beginning of that day.
        intent.putExtra(TimesheetDayDetailActivity.EXTRA_DATE, Dates.midnight(item.date).getTime());
        startActivity(intent);
    }

    @Override
    public void onDraftClicked(Timesheet item) {
        if (item.activity != null) {
            // Replaces the draft's activity with the Activity fetched from the provider for it, so
            // the intent carries the stored fields.
            item.activity = CupboardFactory.cupboard().withContext(this).get(PocketContentProvider.getBaseUri(Activity.class), item.activity);
        }
        Intent intent = new Intent(this, TimeRegistrationActivity.class);
        intent.putExtra("registration", item);
        startActivity(intent);
    }

    /**
     * The dialog tag; onConfirm and onCancel do not check it, because this is the only dialog
     * shown.
     */
    private static final int DELETE_DRAFTS = 0;
    private long[] mDeleteDraftsPendingIds;
    private ActionMode mActionMode;

    @Override
    public void onDeleteDrafts(long[] checkedItemIds, ActionMode actionMode) {
        // The ids and the mode are held in fields until the user answers the dialog, and onConfirm
        // reads them. The ids are saved with the state; the mode ends with the activity.
        mDeleteDraftsPendingIds = checkedItemIds;
        mActionMode = actionMode;
        ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newInstance(DELETE_DRAFTS, 0, R.string.delete_multiple_drafts, R.string.delete_draft, R.string.dont_delete);
        dialogFragment.show(getSupportFragmentManager(), "confirm");
     }

    @Override
    public void onConfirm(int tag) {
        // One delete operation per pending id. Example: ids {3, 7} become deletes on the timesheet
        // URI with /3 and /7 appended, applied together as one batch on the provider authority.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(mDeleteDraftsPendingIds.length);
        for (int i = 0; i < mDeleteDraftsPendingIds.length; i++) {
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(PocketContentProvider.getBaseUri(Timesheet.class), mDeleteDraftsPendingIds[i])).build());
        }
        try {
            getContentResolver().applyBatch("nl.lorbevex.pocket.provider", ops);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
        // mActionMode is not saved with the state, so after recreation it is null and only the
        // stored ids remain.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Cancelling keeps the pending ids and leaves the action mode open.
     */
    @Override
    public void onCancel(int tag) {

    }

    @Override
    protected void onDestroy() {
        // dismissAllowingStateLoss is used because state may already be saved at this point; a
        // dialog in the saved state is restored with its pending ids.
        ConfirmationDialogFragment fragment = (ConfirmationDialogFragment) getSupportFragmentManager().findFragmentByTag("confirm");
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        super.onDestroy();
    }
}
