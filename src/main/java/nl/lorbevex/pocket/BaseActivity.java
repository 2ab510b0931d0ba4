/*
 * Shared base for the app's screens. It sets a 32-bit dithered window, turns on the up button, and
 * keeps the action-bar title in step with the TitledFragment in the single_fragment container by
 * re-reading it on every back-stack change. On each start it closes the screen if setup is not
 * complete. While resumed it listens for local sync-started and sync-completed broadcasts and
 * hands them to the main-thread handler. It turns finished or failed submissions into an in-window
 * notification view that slides out after a delay. Helpers request syncs for the first account and
 * detect demo mode.
 */
package nl.lorbevex.pocket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncAdapter;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.Timesheet;
import nl.qbusict.cupboard.CupboardFactory;

public class BaseActivity extends SherlockFragmentActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Extra key that showDashboard puts as true on the dashboard intent to mark navigation up.
     */
    public static final String NAVIGATE_UP = "home";

    /**
     * How long a notification stays fully shown, in milliseconds; the hide animation starts this
     * long after the show animation ends.
     */
    private static final int NOTIFICATION_DURATION_MILIS = 5 * 1000;
    /**
     * Created with the activity, so it runs on the main thread; receiver callbacks and the
     * notification hide timer are posted here, and removeNotification clears everything queued on
     * it.
     */
    private final Handler mHandler = new Handler();
    /**
     * The notification view currently attached, or null; while it is non-null, showNotification
     * refuses to show another.
     */
    private View mNotification;
    private Animation mNotificationInAnimation;
    private Animation mNotificationOutAnimation;
    /**
     * Decodes the two sync broadcasts and defers the handling to mHandler, so onSyncComplete and
     * onStartSync run after onReceive has returned.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("nl.lorbevex.pocket.ACTION_SYNC_COMPLETED".equals(intent.getAction())) {

                // Type.valueOf throws if the type extra is absent or is not the name of an enum
                // constant.
                final Type type = Type.valueOf(intent.getStringExtra("type"));
                final boolean failed = intent.getBooleanExtra("failed", false);
                // A missing entries extra counts as 0, which onSyncComplete treats as nothing to
                // report when the sync did not fail.
                final int amount = intent.getIntExtra("entries", 0);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSyncComplete(type, failed, amount);
                    }
                });
            } else if ("nl.lorbevex.pocket.ACTION_SYNC_STARTED".equals(intent.getAction())) {

                final Type type = Type.valueOf(intent.getStringExtra("type"));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStartSync(type);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // 32-bit window format with dithering
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skips the up-button setup when the screen has no action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
        // Registered here so later pushes and pops retitle the screen; the direct call sets the
        // first title.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        updateTitle();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on creation, so a screen that comes back after the setup
        // flag was cleared closes itself.
        ensureConfigured();
    }

    protected void ensureConfigured() {
        if (!SetupActivity.isSetupComplete(this)) {
            finish();

            // Zero resources disable the exit animation for this finish.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("nl.lorbevex.pocket.ACTION_SYNC_COMPLETED");
        filter.addAction("nl.lorbevex.pocket.ACTION_SYNC_STARTED");
        // Registered in onResume and removed in onPause, so sync callbacks reach only the
        // foreground screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
    }

    /**
     * A success with at least one entry goes to showSyncComplete. A failure shows an error only
     * for TIMESHEET_SUBMIT and EXPENSE, and only when no row of that model still has syncFlags 2.
     * For example, failed=false with amount=0 shows nothing, and a failed LEAVE_SUBMIT shows
     * nothing either.
     */
    protected void onSyncComplete(Type type, final boolean failed, int amount) {
        if (!failed && amount > 0) {
            showSyncComplete(type);
        } else if (failed) {
            if (type == Type.TIMESHEET_SUBMIT) {
                if (!hasPending(Timesheet.class)) {
                    showNotification(R.drawable.icon_notify_alert, R.string.timesheet_error_title, R.string.timesheet_error);
                }
            } else if (type == Type.EXPENSE) {
                if (!hasPending(Expense.class)) {
                    showNotification(R.drawable.icon_notify_alert, R.string.expense_error_title, R.string.expense_error);
                }
            }
        }
    }

    /**
     * Empty hook, called on the main thread when a sync starts; subclasses override it.
     */
    protected void onStartSync(Type type) {

    }

    /**
     * Chooses the success notice by type. A TIMESHEET_SUBMIT also asks for a single no-retry
     * TIMESHEETS sync, and a LEAVE_SUBMIT asks for a manual sync of LEAVES and LEAVE_BALANCE. Each
     * notice is suppressed while rows of that model still have syncFlags 2.
     */
    protected void showSyncComplete(Type type) {
        if (type == Type.TIMESHEET_SUBMIT) {

            requestSync(true, PocketSyncHelper.Type.TIMESHEETS);

            if (!hasPending(Timesheet.class)) {
                showNotification(R.drawable.icon_notify_check, R.string.timesheet_sent, R.string.timesheet_submitted);
            }
        } else if (type == Type.EXPENSE) {

            if (!hasPending(Expense.class)) {
                showNotification(R.drawable.icon_notify_check, R.string.expense_sent, R.string.expense_submitted);
            }
        } else if (type == Type.LEAVE_SUBMIT) {

            if (!hasPending(Leave.class)) {
                showNotification(R.drawable.icon_notify_check, R.string.leave_sent, R.string.leave_submitted);
            }

            requestSync(false, Type.LEAVES, Type.LEAVE_BALANCE);

        } else if (type == Type.ILLNESS_STATUS) {
            // Acts only after the static flag is raised. It reads the stored status, notifies if
            // the user is no longer ill, and clears the flag so later completions stay silent.
            if (IllnessStatus.statusChanged) {
                IllnessStatus status = CupboardFactory.cupboard().withContext(this)
                        .query(PocketContentProvider.getBaseUri(IllnessStatus.class), IllnessStatus.class).get();
                if (!status.is_ill) {
                    showNotification(R.drawable.icon_notify_check, R.string.reported_better_title, R.string.reported_better_text);
                }
                IllnessStatus.statusChanged = false;
            }
        }
    }

    /**
     * Queries only the _id of rows of the given model whose syncFlags equals 2; a non-null result
     * means at least one such row exists.
     */
    private boolean hasPending(Class<?> clz) {
        Object result = CupboardFactory.cupboard().withContext(this).query(PocketContentProvider.getBaseUri(clz), clz)
                .withProjection("_id").withSelection("syncFlags = 2").get();

        return result != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button is consumed here; every other item goes to the superclass, and its
        // answer is returned.
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            showDashboard();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    /**
     * CLEAR_TOP brings an existing dashboard in the task to the front and finishes the activities
     * above it; the slide animation is set before this screen finishes.
     */
    protected void showDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra(NAVIGATE_UP, true);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Shows at most one notification at a time and returns false when one is already attached. The
     * view is inflated and filled, added over the content at full width, and animated in. After
     * the delay it is animated out, and the end of the out animation detaches it. Synchronized so
     * two callers cannot both pass the null check.
     */
    protected synchronized boolean showNotification(int icon, int title, int text) {
        // prevent double showing notification;
        if (mNotification != null) {
            return false;
        }

        mNotification = LayoutInflater.from(this).inflate(R.layout.notification, null);
        ((ImageView) mNotification.findViewById(R.id.notification_icon)).setImageResource(icon);
        ((TextView) mNotification.findViewById(R.id.notification_title)).setText(title);
        ((TextView) mNotification.findViewById(R.id.notification_text)).setText(text);

        mNotificationInAnimation = AnimationUtils.loadAnimation(this, R.anim.show_notification);
        mNotificationOutAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_notification);

        mNotificationOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                removeNotification();
            }
        });

        // Hiding starts after the show animation plus the hold time; for a show animation of 300
        // ms, the out animation begins 5300 ms after posting.
        long delay = NOTIFICATION_DURATION_MILIS + mNotificationInAnimation.getDuration();
        addContentView(mNotification, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // setAnimation starts the show animation when the view is next drawn.
        mNotification.setAnimation(mNotificationInAnimation);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The view may already be gone, because removeNotification sets the field to null.
                if (mNotification != null) {
                    mNotification.startAnimation(mNotificationOutAnimation);
                }
            }
        }, delay);

        return true;
    }

    private void removeNotification() {
        if (mNotification != null) {
            // Drops every runnable and message still queued on mHandler, including a pending hide
            // timer.
            mHandler.removeCallbacksAndMessages(null);
            ViewGroup parent = (ViewGroup) mNotification.getParent();
            parent.removeView(mNotification);
            // Clearing the field lets the next showNotification proceed.
            mNotification = null;
        }
    }

    /**
     * Returns the first account of the app's account type, or null when none exists.
     */
    protected Account getAccount() {
        AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("nl.lorbevex.pocket");

        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        }

        return null;
    }

    /**
     * Does nothing without an account. With once set, the sync is a single attempt without retry;
     * otherwise it is flagged manual. The types go into the extras through
     * PocketSyncAdapter.createSyncTypesBundle.
     */
    protected void requestSync(boolean once, Type... types) {
        AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("nl.lorbevex.pocket");

        if (accounts == null || accounts.length == 0) {
            return;
        }

        Bundle extras = PocketSyncAdapter.createSyncTypesBundle(types);

        if (!once) {
            // just force another sync immediately
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        } else {
            // a single attempt, without retrying
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        }

        ContentResolver.requestSync(accounts[0], "nl.lorbevex.pocket.provider", extras);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        // overridePendingTransition must follow finish to change this screen's exit animation, so
        // it comes after super.finish.
        super.finish();

        // Screens opened with the BACK_IS_DASHBOARD extra set to true slide out the same way the
        // dashboard slides in.
        if (getIntent().getBooleanExtra(DashboardActivity.BACK_IS_DASHBOARD, false)) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackStackChanged() {
        // Every push or pop of the back stack re-reads the title.
        updateTitle();
    }

    protected void updateTitle() {
        // Only the fragment in the single_fragment container sets the title; without one, the
        // title stays as it is.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.single_fragment);
        updateTitle(fragment);
    }

    protected void updateTitle(Fragment fragment) {

        // A null fragment fails instanceof, leaving the title unchanged.
        if (fragment instanceof TitledFragment) {
            TitledFragment titled = (TitledFragment) fragment;
            int title = titled.getFragmentTitle();
            // BaseFragment and BaseListFragment return 0 when no title was stored, which keeps the
            // current title.
            if (title > 0) {
                setTitle(title);
            }
        }

    }

    /**
     * When the demo flag is set, shows a long toast saying sending is disabled and returns true;
     * otherwise it returns false and shows no toast.
     */
    protected boolean isDisabledDemoMode() {
        boolean result = false;

        if (SetupActivity.isDemo(this)) {
            Toast.makeText(this, getString(R.string.sending_disabled_demo), Toast.LENGTH_LONG).show();
            result = true;
        }

        return result;
    }

    /**
     * Infers demo mode from state rather than from the demo flag: setup is complete but no account
     * of the app's type exists.
     */
    protected boolean isDemoMode() {
        Account account = getAccount();
        return account == null && SetupActivity.isSetupComplete(this);
    }
}
