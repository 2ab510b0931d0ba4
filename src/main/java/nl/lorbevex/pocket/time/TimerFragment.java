/*
 * Shows a ClockView bound to a Timer and passes the view's finish clicks to the host activity
 * through TimerFragmentContract. The timer can arrive through setTime before or after the view
 * exists. Either way the clock ends up bound to the latest one.
 */
package nl.lorbevex.pocket.time;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.widget.ClockView;

public class TimerFragment extends SherlockFragment {

    /**
     * A default Timer keeps the ClockView bound to something if setTime is never called before
     * onCreateView.
     */
    private Timer mTimer = new Timer();
    private ClockView mClockView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.timer, container, false);
        mClockView = (ClockView) view.findViewById(R.id.clockView1);
        // Picks up a timer that setTime stored before the view was created, which is the order
        // TimerActivity uses because its fragment transaction commits later.
        mClockView.setTimer(mTimer);
        mClockView.setOnFinishClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishClock();
            }
        });
        return view;
    }


    protected void finishClock() {
        getContract().onSubmitTimesheet();
    }

    private TimerFragmentContract getContract() {
        // The host must implement TimerFragmentContract, or this cast throws ClassCastException.
        return (TimerFragmentContract) getActivity();
    }

    public void setTime(Timer timer) {
        mTimer = timer;

        if (mClockView != null) {
            mClockView.setTimer(timer);
        }
    }


    public static interface TimerFragmentContract {
        public void onSubmitTimesheet();
    }
}
