/*
 * Shows the dashboard buttons and keeps their badges and progress bars in step with the content
 * provider. onStart resets both progress holders and restarts seven cursor loaders: six count
 * timesheet or expense rows by a syncFlags bit (1, 2 or 4), and one reads the illness status.
 * onLoadFinished routes each result: the bit-2 counts drive progress bars through a
 * ProgressHolder, the bit-1 counts become badges unless a bit-4 count has replaced the badge with
 * -1, and the illness row swaps the full personal button for the split personal and health pair.
 * Clicks are forwarded to the hosting activity, which must implement DashboardFragmentContract.
 */
package nl.lorbevex.pocket.dashboard;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.widget.DashboardButton;
import nl.qbusict.cupboard.CupboardFactory;

public class DashboardFragment extends SherlockFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids; they also serve as keys into mCursorMap and select the branch in onCreateLoader
     * and onLoadFinished.
     */
    private static final int TOTAL_TIMESHEETS_PENDING = 1;
    private static final int TOTAL_TIMESHEETS_DRAFT = 2;
    private static final int TOTAL_TIMESHEETS_ERROR = 3;
    private static final int TOTAL_EXPENSES_PENDING = 4;
    private static final int TOTAL_EXPENSES_DRAFT = 5;
    private static final int TOTAL_EXPENSES_ERROR = 6;
    private static final int ILLNESS_STATUS = 7;
    /**
     * Throws ClassCastException if the hosting activity does not implement the contract.
     */
    private DashboardFragmentContract getContract() {
        return (DashboardFragmentContract) getActivity();
    }

    /**
     * Tracks a pending count that shrinks as items complete: mMax is the highest pending value
     * seen since the last reset, and -1 in either field means there is no progress to show.
     * Example: pending 5 then 3 gives max 5 and progress 2; pending 0 sets both fields back to -1.
     */
    private static class ProgressHolder {
        private int mPending = -1;
        private int mMax = -1;

        public void setPending(int pending) {
            mPending = pending;
            if (mMax < pending) {
                mMax = pending;
            }
            // Zero is checked after max is raised, so a zero reading always ends in the
            // unavailable state.
            if (pending == 0) {
                mMax = -1;
                mPending = -1;
            }
        }

        public boolean isProgressAvailable() {
            return mMax != -1 && mPending != -1;
        }

        public int getMax() {
            return mMax;
        }

        public int getProgress() {
            // Progress is the number of items completed since max was recorded; 0 when nothing is
            // tracked.
            return isProgressAvailable()? mMax - mPending : 0;
        }

        public void reset() {
            mPending = -1;
            mMax = -1;
        }
    }

    private DashboardButton mTimesheetsButton;
    private DashboardButton mClockButton;
    private DashboardButton mExpensesButton;
    private DashboardButton mCaptureButton;
    private Button mContactsButton;
    private Button mPersonalButton;
    private boolean mExpensesError;
    private boolean mTimesheetsError;
    private Button mPersonalSplitButton;
    private ImageButton mHealthButton;
    private View mPersonalHealthGroup;
    private boolean mShowHealth = false;

    public interface DashboardFragmentContract {
        void onTimesheetsClicked();
        void onClockClicked();
        void onExpenseClaimsClicked();
        void onCaptureClicked();
        void onContactsClicked();
        void onStopDemo();
        void onPersonalClicked();
        void onHealthClicked();
    }

    /**
     * Keeps the latest cursor per loader id so the previous one can be closed when a new one
     * arrives.
     */
    private final SparseArray<Cursor> mCursorMap = new SparseArray<Cursor>();
    private final ProgressHolder mTimesheetsProgress = new ProgressHolder();
    private final ProgressHolder mExpensesProgress = new ProgressHolder();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard, container, false);

        mTimesheetsButton = (DashboardButton) v.findViewById(R.id.timesheets);
        mClockButton = (DashboardButton) v.findViewById(R.id.clock);
        mExpensesButton = (DashboardButton) v.findViewById(R.id.expenses);
        mCaptureButton = (DashboardButton) v.findViewById(R.id.capture_coupon);
        mContactsButton = (Button) v.findViewById(R.id.contacts);
        mPersonalHealthGroup = v.findViewById(R.id.personal_health_container);
        mPersonalButton = (Button) v.findViewById(R.id.personal_full);
        mPersonalSplitButton = (Button) v.findViewById(R.id.personal_split);
        mHealthButton = (ImageButton) v.findViewById(R.id.personal_health);

        mTimesheetsButton.setOnClickListener(this);
        mClockButton.setOnClickListener(this);
        mExpensesButton.setOnClickListener(this);
        mCaptureButton.setOnClickListener(this);
        mContactsButton.setOnClickListener(this);
        mPersonalButton.setOnClickListener(this);
        mPersonalSplitButton.setOnClickListener(this);
        mHealthButton.setOnClickListener(this);

        // Applies the stored flag, because setShowHealth may have been called before this view
        // existed.
        mPersonalHealthGroup.setVisibility(mShowHealth ? View.VISIBLE : View.GONE);
        mPersonalButton.setVisibility(mShowHealth ? View.GONE : View.VISIBLE);

        // The stub's layout is chosen by demo mode before inflate; only in demo mode is the
        // exit_demo view shown and wired to onStopDemo.
        ViewStub logo = (ViewStub) v.findViewById(R.id.logo);
        if (SetupActivity.isDemo(getActivity())) {
            logo.setLayoutResource(R.layout.dashboard_logo_demo);
            View stopDemo = v.findViewById(R.id.exit_demo);
            stopDemo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContract().onStopDemo();
                }
            });
            stopDemo.setVisibility(View.VISIBLE);
        } else {
            logo.setLayoutResource(R.layout.dashboard_logo);
        }
        logo.inflate();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resetting before the loaders restart means each max is rebuilt from the first pending
        // count after start instead of keeping an old peak.
        mTimesheetsProgress.reset();
        mExpensesProgress.reset();

        getLoaderManager().restartLoader(TOTAL_TIMESHEETS_PENDING, null, this);
        getLoaderManager().restartLoader(TOTAL_TIMESHEETS_DRAFT,   null, this);
        getLoaderManager().restartLoader(TOTAL_TIMESHEETS_ERROR,   null, this);
        getLoaderManager().restartLoader(TOTAL_EXPENSES_PENDING,   null, this);
        getLoaderManager().restartLoader(TOTAL_EXPENSES_DRAFT,     null, this);
        getLoaderManager().restartLoader(TOTAL_EXPENSES_ERROR,     null, this);
        getLoaderManager().restartLoader(ILLNESS_STATUS,           null, this);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity; the full and split personal buttons both lead to
        // onPersonalClicked.
        if (v == mTimesheetsButton) {
            getContract().onTimesheetsClicked();
        } else if (v == mClockButton) {
            getContract().onClockClicked();
        } else if (v == mExpensesButton) {
            getContract().onExpenseClaimsClicked();
        } else if (v == mCaptureButton) {
            getContract().onCaptureClicked();
        } else if (v == mContactsButton) {
            getContract().onContactsClicked();
        } else if (v == mPersonalButton || v == mPersonalSplitButton) {
            getContract().onPersonalClicked();
        } else if (v == mHealthButton) {
            getContract().onHealthClicked();
        }
    }

    public void setShowHealth(boolean shouldShowHealth) {
        mShowHealth = shouldShowHealth;
        // The view fields are set only in onCreateView; before that only the flag is stored, and
        // onCreateView applies it later.
        if (getView() != null) {
            mPersonalHealthGroup.setVisibility(shouldShowHealth ? View.VISIBLE : View.GONE);
            mPersonalButton.setVisibility(shouldShowHealth ? View.GONE : View.VISIBLE);
        }
    }

    public void setTimesheetBadge(int count){
        mTimesheetsButton.setBadge(count);
    }

    public void setExpensesBadge(int count){
        mExpensesButton.setBadge(count);
    }

    public void setClockTime(int hours, int minutes, int seconds) {
        // Hours and minutes are bold and seconds plain, each padded to two digits: 1, 2, 5 becomes
        // <b>01:02</b>:05.
        mClockButton.setHtmlText(String.format("<b>%02d:%02d</b>:%02d", hours, minutes, seconds));
    }

    public void setClockPaused() {
        mClockButton.setText(getString(R.string.clock_is_paused));
    }

    public void setClockArmed() {
        mClockButton.setText(getString(R.string.dashboard_start_clock));
    }

    /**
     * Zero hides the bar; otherwise it shows completed+1 out of max+1. Example: a first reading of
     * 4 gives max 4 and setProgress(1, 5); a later 3 gives setProgress(2, 5).
     */
    private void setTotalTimeSheetsPending(int pending) {
        mTimesheetsProgress.setPending(pending);
        if (pending == 0) {
            mTimesheetsButton.hideProgress();
        } else if (mTimesheetsProgress.isProgressAvailable()) {
            mTimesheetsButton.setProgress(mTimesheetsProgress.getProgress() + 1, mTimesheetsProgress.getMax() + 1);
        }
    }

    /**
     * Same progress rules as for timesheets, applied to the expenses button.
     */
    private void setTotalExpensesPending(int pending) {
        mExpensesProgress.setPending(pending);
        if (pending == 0) {
            mExpensesButton.hideProgress();
        } else if (mExpensesProgress.isProgressAvailable()) {
            mExpensesButton.setProgress(mExpensesProgress.getProgress() + 1, mExpensesProgress.getMax() + 1);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        // Only _id is projected because the count loaders use nothing but getCount; the illness
        // loader clears the projection to get every column for mapping.
        loader.setProjection(new String[] {"_id"});

        switch (id) {
        case TOTAL_TIMESHEETS_PENDING:
            loader.setUri(PocketContentProvider.getBaseUri(Timesheet.class));
            // The selection is a bitwise test on syncFlags, so a row counts when bit 2 is set; a
            // row with several bits set is counted by several loaders.
            loader.setSelection("syncFlags & 2");
            break;

        case TOTAL_TIMESHEETS_DRAFT:
            loader.setUri(PocketContentProvider.getBaseUri(Timesheet.class));
            loader.setSelection("syncFlags & 1");
            break;

        case TOTAL_TIMESHEETS_ERROR:
            loader.setUri(PocketContentProvider.getBaseUri(Timesheet.class));
            loader.setSelection("syncFlags & 4");
            break;

        case TOTAL_EXPENSES_PENDING:
            loader.setUri(PocketContentProvider.getBaseUri(Expense.class));
            loader.setSelection("syncFlags & 2");
            break;

        case TOTAL_EXPENSES_DRAFT:
            loader.setUri(PocketContentProvider.getBaseUri(Expense.class));
            loader.setSelection("syncFlags & 1");
            break;

        case TOTAL_EXPENSES_ERROR:
            loader.setUri(PocketContentProvider.getBaseUri(Expense.class));
            loader.setSelection("syncFlags & 4");
            break;
        case ILLNESS_STATUS:
            loader.setUri(PocketContentProvider.getBaseUri(IllnessStatus.class));
            loader.setProjection(null);
            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Closes the previous cursor for this id unless it is the same object, then stores the new
        // one; append replaces an existing entry for the key.
        Cursor oldCursor = mCursorMap.get(loader.getId());
        if (oldCursor != null && oldCursor != cursor) {
            oldCursor.close();
        }
        mCursorMap.append(loader.getId(), cursor);
        // Ties the cursor to the provider's base URI, so a change notified there makes the loader
        // reload and this callback run again.
        cursor.setNotificationUri(getActivity().getApplicationContext().getContentResolver(), PocketContentProvider.BASE_URI);

        switch (loader.getId()) {
        case TOTAL_TIMESHEETS_PENDING:
            setTotalTimeSheetsPending(cursor.getCount());
            break;

        case TOTAL_TIMESHEETS_DRAFT:
            // While an error is flagged the badge stays at -1 and the draft count is ignored.
            if (!mTimesheetsError) {
                mTimesheetsButton.setBadge(cursor.getCount());
            }
            break;

        case TOTAL_TIMESHEETS_ERROR:
            // Any error row sets the badge to -1. When errors clear, the draft loader is restarted
            // only if an error was flagged, because the draft branch skipped its count while the
            // flag was set.
            if (cursor.getCount() > 0) {
                mTimesheetsError = true;
                mTimesheetsButton.setBadge(-1);
            } else {
                boolean restartDraft = mTimesheetsError;
                mTimesheetsError = false;

                if (restartDraft) {
                    getLoaderManager().restartLoader(TOTAL_TIMESHEETS_DRAFT, null, this);
                }
            }
            break;

        case TOTAL_EXPENSES_PENDING:
            setTotalExpensesPending(cursor.getCount());
            break;

        case TOTAL_EXPENSES_DRAFT:
            if (!mExpensesError) {
                mExpensesButton.setBadge(cursor.getCount());
            }
            break;

        case TOTAL_EXPENSES_ERROR:
            if (cursor.getCount() > 0) {
                mExpensesError = true;
                mExpensesButton.setBadge(-1);
            } else {
                boolean restartDraft = mExpensesError;
                mExpensesError = false;

                if (restartDraft) {
                    getLoaderManager().restartLoader(TOTAL_EXPENSES_DRAFT, null, this);
                }
            }
            break;
        case ILLNESS_STATUS:
            // The first row is mapped onto an IllnessStatus; a null result leaves the views as
            // they are.
            IllnessStatus illnessStatus = CupboardFactory.cupboard().withCursor(cursor).get(IllnessStatus.class);
            setIllnessStatus(illnessStatus);
            break;
        }
    }

    /**
     * is_ill true shows the health group and hides the full personal button; false does the
     * reverse. mShowHealth is not changed here.
     */
    private void setIllnessStatus(IllnessStatus illnessStatus) {
        if (illnessStatus != null) {
            mPersonalHealthGroup.setVisibility(illnessStatus.is_ill ? View.VISIBLE : View.GONE);
            mPersonalButton.setVisibility(illnessStatus.is_ill ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only removes the stored reference; the cursor is not closed here.
        Cursor oldCursor = mCursorMap.get(loader.getId());
        if (oldCursor != null) {
            mCursorMap.remove(loader.getId());
        }
    }
}
