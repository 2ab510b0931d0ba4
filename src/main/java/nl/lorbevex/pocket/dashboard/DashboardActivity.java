/*
 * Hosts the dashboard screen: it tiles a bitmap across the window background, attaches one
 * DashboardFragment and implements that fragment's contract, turning each button callback into an
 * Intent for another screen. While resumed it reads the shared timer and, if the timer is running,
 * starts a self-reposting one-second tick that pushes hours, minutes and seconds to the fragment;
 * onPause cancels the tick. A static flag shared by all instances decides whether onCreate
 * requests a sync, and onDestroy sets it again only when the activity is really finishing.
 * ensureConfigured sends the user to the account or setup screen until setup is complete.
 */
package nl.lorbevex.pocket.dashboard;

import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;

import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.account.AddAccountActivity;
import nl.lorbevex.pocket.contacts.ContactsActivity;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.expenses.BookExpensesActivity;
import nl.lorbevex.pocket.expenses.ExpensesActivity;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.personal.PersonalActivity;
import nl.lorbevex.pocket.time.TimerActivity;
import nl.lorbevex.pocket.time.TimesheetsActivity;

public class DashboardActivity extends BaseActivity implements DashboardFragment.DashboardFragmentContract {
    /**
     * Used both as the fragment's tag and as the boolean extra that the startActivity override
     * puts on every outgoing Intent.
     */
    public static final String BACK_IS_DASHBOARD = "dashboard";

    private final Handler mTimerHandler = new Handler();
    private DashboardFragment mDashboardFragment;
    private Timer mTimer;
    /**
     * Static, so it outlives a single activity instance; onCreate clears it on the first sync
     * check, and onDestroy decides whether the next instance may sync again.
     */
    private static boolean sSyncUser = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast only holds while background_tile resolves to a bitmap; REPEAT on both axes
        // tiles it instead of stretching it.
        BitmapDrawable background = (BitmapDrawable) getResources().getDrawable(R.drawable.background_tile);
        background.setTileModeX(Shader.TileMode.REPEAT);
        background.setTileModeY(Shader.TileMode.REPEAT);
        getWindow().setBackgroundDrawable(background);

        setContentView(R.layout.single_fragment);

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by container id rather than added a second time.
        if (savedInstanceState == null) {
            mDashboardFragment = new DashboardFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.single_fragment, mDashboardFragment, BACK_IS_DASHBOARD).commit();
        } else {
            mDashboardFragment = (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment);
        }

        // Syncs at most once per instance, and only once setup is complete. A true NAVIGATE_UP extra
        // skips the sync for this launch.
        if (sSyncUser && SetupActivity.isSetupComplete(this)) {
            sSyncUser = false;

            if (!getIntent().getBooleanExtra(NAVIGATE_UP, false)) {
                requestSync(false);
            }
            // Removing the extra means later reads of this same Intent in this activity no longer
            // see it.
            getIntent().removeExtra(NAVIGATE_UP);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Timer state is read again on every resume and maps to three displays: running starts the
        // tick loop, stopped with elapsed time shows paused, and zero elapsed shows armed.
        mTimer = TimerActivity.getTimer(this);
        if (mTimer.isStarted()) {
            mTimerHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateTimer();
                }
            });
        } else if (mTimer.getElapsed() > 0) {
            mDashboardFragment.setClockPaused();
        } else {
            mDashboardFragment.setClockArmed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation destroys without finishing, so the flag stays false and the recreated
        // activity does not sync again; a finishing destroy sets it to true for the next launch.
        sSyncUser = isFinishing();
    }

    /**
     * Example: 3725 elapsed seconds gives hours 3725/3600=1, minutes (3725-3600)/60=2 and seconds
     * 3725-3600-120=5, shown as 01:02:05. It then posts itself again after 1000 ms, so the loop
     * runs until onPause clears the handler.
     */
    protected void updateTimer() {
        int hours = mTimer.getElapsedSeconds() / 3600;
        int minutes = (mTimer.getElapsedSeconds() - hours * 3600) / 60;
        int seconds = mTimer.getElapsedSeconds() - hours * 3600 - minutes * 60;
        mDashboardFragment.setClockTime(hours, minutes, seconds);
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every pending callback, which stops the self-reposting tick;
        // without it updates would keep running while paused.
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void ensureConfigured() {
        // No account leads to AddAccountActivity with the demo extra; an account with setup
        // incomplete leads to SetupActivity. Both go through super.startActivity to skip this
        // class's extra and slide animation, finish this screen, and pass 0, 0 to suppress the
        // transition.
        if (!SetupActivity.isSetupComplete(this)) {
            if (getAccount() == null) {
                Intent i = new Intent(this, AddAccountActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                i.putExtra("demo", true);
                super.startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            } else {
                Intent i = new Intent(this, SetupActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                super.startActivity(i);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Each screen launched through this override receives BACK_IS_DASHBOARD set to true and
        // slides in from the right.
        intent.putExtra(BACK_IS_DASHBOARD, true);
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onTimesheetsClicked() {
        Intent intent = new Intent(this, TimesheetsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClockClicked() {
        Intent intent = new Intent(this, TimerActivity.class);
        // The start extra is added only in the armed state, when the timer is neither running nor
        // holding elapsed time.
        if (!mTimer.isStarted() && mTimer.getElapsed() == 0) {
            intent.putExtra("start", true);
        }
        startActivity(intent);
    }

    @Override
    public void onExpenseClaimsClicked() {
        Intent intent = new Intent(this, ExpensesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCaptureClicked() {
        // Capture hands the booking screen a new non-travel expense dated now, together with a
        // custom capture action.
        Expense expense = new Expense();
        expense.date = new Date();
        expense.travel = false;
        Intent intent = new Intent(this, BookExpensesActivity.class);
        intent.putExtra("expense", expense);
        intent.setAction("nl.lorbevex.pocket.ACTION_CAPTURE_RECEIPT");
        startActivity(intent);
    }

    @Override
    public void onContactsClicked() {
        Intent intent = new Intent(this, ContactsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPersonalClicked() {
        Intent intent = new Intent(this, PersonalActivity.class);
        startActivity(intent);
    }

    @Override
    public void onHealthClicked() {
        PersonalActivity.reportBetter(this);
        // The sync request is limited to the illness status type.
        requestSync(false, PocketSyncHelper.Type.ILLNESS_STATUS);
    }

    @Override
    public void onStopDemo() {
        // With setup marked incomplete, ensureConfigured redirects again on a later launch; here
        // only CLEAR_TOP is set and the default transition is kept.
        SetupActivity.setSetupComplete(this, false);
        Intent i = new Intent(this, AddAccountActivity.class);
        i.putExtra("demo", true);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        super.startActivity(i);
        finish();
    }
}
