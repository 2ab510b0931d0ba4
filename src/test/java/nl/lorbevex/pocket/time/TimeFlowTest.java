package nl.lorbevex.pocket.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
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
import nl.lorbevex.pocket.stub.StubService;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class TimeFlowTest {

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        // The running clock's endless animations would otherwise keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void timerRunBecomesDraftThenSentAndShownInWeek() throws Exception {
        Account account = PocketTestSupport.signInAndSetUp();
        String comment = "flow " + System.nanoTime();
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class,
                new Intent().putExtra(TimerActivity.EXTRA_START_CLOCK, true)).setup().get();
        frame();
        timer.findViewById(R.id.pause).performClick();
        frame();
        drag(timer.findViewById(R.id.clock_ring_edit), 0, 35, 70, 105);
        timer.findViewById(R.id.finish).performClick();
        Intent register = shadowOf(timer).getNextStartedActivityForResult().intent;
        Timesheet sheet = register.getParcelableExtra("registration");
        assertEquals(3, sheet.getMinutes());

        TimeRegistrationActivity registration = Robolectric.buildActivity(TimeRegistrationActivity.class, register).setup().get();
        registration.findViewById(R.id.activity).findViewById(R.id.value).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        registration.findViewById(R.id.project).findViewById(R.id.value).performClick();
        Intent pick = shadowOf(registration).getNextStartedActivityForResult().intent;
        assertEquals(ContactsActivity.ACTION_PICK_PROJECT, pick.getAction());
        Project project = new Project();
        project.project_id = "201";
        project.project_name = "Warehouse scanner app";
        project.client = new Contact();
        project.client.name = "Veldhoven Logistiek";
        shadowOf(registration).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ContactsActivity.EXTRA_PROJECT, project));
        assertEquals("Veldhoven Logistiek", text(registration, R.id.client));
        ((TextView) registration.findViewById(R.id.comment).findViewById(R.id.value)).setText(comment);
        registration.findViewById(R.id.save_draft).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
        assertTrue(registration.isFinishing());

        shadowOf(timer).receiveResult(register, Activity.RESULT_OK, null);
        assertTrue(timer.isFinishing());
        assertEquals(0, TimerActivity.getTimer(timer).getElapsed());

        assertEquals("1", text(dashboard(), R.id.badge));

        TimesheetsActivity sheets = Robolectric.buildActivity(TimesheetsActivity.class).setup().get();
        ListView drafts = list(sheets, 0);
        ListFragment f0 = (ListFragment) sheets.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        android.support.v4.content.Loader<?> l0 = f0.getLoaderManager().getLoader(0);
        System.out.println("frag " + f0.isResumed() + " loader " + l0 + " " + (l0 == null ? "" : l0.isStarted()+" "+l0.isReset()+" "+l0.isAbandoned()));
        PocketTestSupport.waitFor(() -> { System.out.println("count " + drafts.getCount() + " " + ((android.support.v4.widget.CursorAdapter) drafts.getAdapter()).getCursor()); return drafts.getCount() == 1; });
        drafts.performItemClick(null, 0, drafts.getItemIdAtPosition(0));
        Intent edit = shadowOf(sheets).getNextStartedActivity();
        TimeRegistrationActivity send = Robolectric.buildActivity(TimeRegistrationActivity.class, edit).setup().get();
        send.findViewById(R.id.send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        assertEquals(2, CupboardFactory.cupboard().withContext(send)
                .query(PocketContentProvider.getBaseUri(Timesheet.class), Timesheet.class).get().syncFlags);

        PocketTestSupport.sync(account, PocketSyncHelper.Type.TIMESHEET_SUBMIT, PocketSyncHelper.Type.TIMESHEETS);
        JsonObject posted = last(StubService.getPosted(PocketTestSupport.USER, "timesheets"));
        assertEquals(comment, posted.get("comments").getAsString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), posted.get("date").getAsString());
        assertEquals("201", posted.get("project_id").getAsString());

        sheets = Robolectric.buildActivity(TimesheetsActivity.class).setup().get();
        ListView week = list(sheets, 1);
        PocketTestSupport.waitFor(() -> week.getCount() == 7);
        System.out.println("week child " + week.getChildCount());
    }

    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        View value = view.findViewById(R.id.value);
        return String.valueOf(((TextView) (value != null ? value : view)).getText());
    }

    private static DashboardActivity dashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        frame();
        return dashboard;
    }

    static ListView list(FragmentActivity activity, int page) {
        frame();
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).getListView();
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Touches the ring 100 px from its centre at the first angle, moves through the rest and lets go. */
    static void drag(View ring, int... degrees) {
        float c = ring.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < degrees.length; i++) {
            double r = Math.toRadians(degrees[i]);
            ring.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    c + (float) (100 * Math.cos(r)), c + (float) (100 * Math.sin(r)), 0));
        }
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
