package nl.lorbevex.pocket.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.contacts.ContactsActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.model.Timesheet;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class TimeFlowTest {

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void timerRunBecomesDraftThenSentAndShownInWeek() throws Exception {
        Account account = PocketTestSupport.signInAndSetUp();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class,
                new Intent().putExtra(TimerActivity.EXTRA_START_CLOCK, true)).setup().get();
        idle();
        timer.findViewById(R.id.pause).performClick();
        idle();
        View ring = timer.findViewById(R.id.clock_ring_edit);
        System.out.println("delay " + ShadowChoreographer.getFrameDelay() + " " + timer.getWindow().getDecorView().getWidth());
        System.out.println("ring " + ring.getWidth() + "x" + ring.getHeight());
        drag(ring, 0, 35, 70, 105);
        timer.findViewById(R.id.finish).performClick();
        Intent register = shadowOf(timer).getNextStartedActivityForResult().intent;
        Timesheet sheet = register.getParcelableExtra("registration");
        System.out.println("q " + sheet.getHours() + ":" + sheet.getMinutes());
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Touches the ring at radius 100 px from its centre at the first angle and moves through the rest. */
    static void drag(View ring, int... degrees) {
        float c = ring.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < degrees.length; i++) {
            double r = Math.toRadians(degrees[i]);
            MotionEvent e = MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    c + (float) (100 * Math.cos(r)), c + (float) (100 * Math.sin(r)), 0);
            ring.dispatchTouchEvent(e);
        }
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
