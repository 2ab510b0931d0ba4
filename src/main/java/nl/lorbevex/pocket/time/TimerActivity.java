/*
 * Runs a single timer screen and keeps its Timer stored in the "timer" SharedPreferences file. On
 * create it loads the timer and starts it if the launching intent asks for that and the timer is
 * not already running. It then hands the timer to the TimerFragment. The timer is written back on
 * pause and on destroy. When the fragment asks to submit, a Timesheet built from the elapsed hours
 * and minutes goes to TimeRegistrationActivity, and an OK result from that screen resets and saves
 * the timer and closes this screen.
 */
package nl.lorbevex.pocket.time;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.model.Timesheet;

public class TimerActivity extends BaseActivity implements TimerFragment.TimerFragmentContract {

    public static final String EXTRA_START_CLOCK = "start";
    private TimerFragment mTimerFragment;
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment);

        // On recreation the fragment manager restores the fragment itself, so it is looked up
        // instead of added, which would stack a second copy.
        if (savedInstanceState == null) {
            mTimerFragment = new TimerFragment();

            getSupportFragmentManager().beginTransaction().add(R.id.single_fragment, mTimerFragment).commit();
        } else {
            mTimerFragment = (TimerFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment);
        }
        // The timer is reloaded from preferences on every create, so the saved state decides what
        // the fragment shows, not any in-memory copy.
        mTimer = getTimer(this);

        // The isStarted check keeps a relaunch with the extra from restarting a clock that is
        // already running.
        if (!mTimer.isStarted() && getIntent().getBooleanExtra(EXTRA_START_CLOCK, false)) {
            mTimer.start();
        }
        mTimerFragment.setTime(mTimer);
    }

    /**
     * Each call builds a new Timer from the stored values, so changes to another instance show up
     * only after that instance is saved.
     */
    public static Timer getTimer(Context context) {
        SharedPreferences timer = context.getSharedPreferences("timer", Context.MODE_PRIVATE);
        Timer t = new Timer();
        t.load(timer);
        return t;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause stores the state while the activity can still be killed without reaching
        // onDestroy.
        saveTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveTimer();
    }

    private void saveTimer() {
        SharedPreferences sharedPreferences = getSharedPreferences("timer", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        mTimer.save(edit);
        // commit writes synchronously, so the values are on disk before the lifecycle call
        // returns.
        edit.commit();
    }

    @Override
    public void onSubmitTimesheet() {
        Timesheet registration = new Timesheet();
        registration.setQuantity(mTimer.getHours(), mTimer.getMinutes());
        registration.date = new Date();
        Intent intent = new Intent(this, TimeRegistrationActivity.class);
        intent.putExtra("registration", registration);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Any cancelled result leaves the timer as it was and
        // keeps the screen open.
        if (resultCode == RESULT_OK) {
            mTimer.reset();
            saveTimer();
            finish();
        }
    }


}
