package nl.lorbevex.pocket.dashboard;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.time.TimerActivity;
import nl.lorbevex.pocket.time.TimesheetsActivity;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private static final Uri TIMESHEETS = PocketContentProvider.getBaseUri(Timesheet.class);
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        PocketTestSupport.signInAndSetUp();
        mContext = PocketTestSupport.context();
    }

    private Uri timesheet(int syncFlags) {
        Timesheet t = new Timesheet();
        t.date = new Date();
        t.quantity = 1;
        t.syncFlags = syncFlags;
        return cupboard().withContext(mContext).put(TIMESHEETS, t);
    }

    private static TextView text(DashboardActivity a, int tile, int part) {
        return (TextView) a.findViewById(tile).findViewById(part);
    }

    @Test
    public void tilesShowBadgesProgressAndHealth() throws Exception {
        timesheet(1);
        timesheet(1);
        Uri pending = timesheet(2);
        DashboardActivity a = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView badge = text(a, R.id.timesheets, R.id.badge);
        PocketTestSupport.waitFor(() -> "2".equals(badge.getText().toString()));
        assertEquals(View.VISIBLE, badge.getVisibility());
        ProgressBar progress = (ProgressBar) ((ViewGroup) a.findViewById(R.id.timesheets)).getChildAt(2);
        assertEquals(2, progress.getMax());
        assertEquals(View.VISIBLE, progress.getVisibility());

        Uri error = timesheet(4);
        PocketTestSupport.waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_alert);
        mContext.getContentResolver().delete(error, null, null);
        PocketTestSupport.waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_inset);
        assertEquals("2", badge.getText().toString());
        mContext.getContentResolver().delete(pending, null, null);
        PocketTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);

        assertEquals(View.GONE, a.findViewById(R.id.personal_health_container).getVisibility());
        IllnessStatus ill = new IllnessStatus();
        ill._id = 1L;
        ill.is_ill = true;
        cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(IllnessStatus.class), ill);
        PocketTestSupport.waitFor(() -> a.findViewById(R.id.personal_health_container).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.personal_full).getVisibility());

        a.findViewById(R.id.timesheets).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TimesheetsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(DashboardActivity.BACK_IS_DASHBOARD, false));
    }

    @Test
    public void clockShowsArmedPausedAndRunningTime() {
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity a = controller.get();
        assertEquals(a.getString(R.string.dashboard_start_clock), text(a, R.id.clock, R.id.text).getText().toString());
        a.findViewById(R.id.clock).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start", false));

        Timer timer = new Timer();
        timer.setTime(3725);
        save(timer);
        controller.pause().resume();
        assertEquals(a.getString(R.string.clock_is_paused), text(a, R.id.clock, R.id.text).getText().toString());
        timer.start();
        save(timer);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(a, R.id.clock, R.id.text).getText().toString().matches("01:02:0\\d"));
    }

    private void save(Timer timer) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("timer", 0).edit();
        timer.save(editor);
        editor.commit();
    }
}
