/*
 * Tests the time registration flow under Robolectric: the timer clock and its edit ring, the
 * registration form, the drafts and week pages, the day summary query and the submit sync against
 * the stub service. The Choreographer is paused and the main looper is moved on in 300 ms steps by
 * frame(), which build and await also call, so animation frames and posted work only run when a
 * test lets them. Drags on the ring are synthetic touches on a 100-px circle, and label-value
 * fields are reached through their inner value view. The helpers read and write timesheets
 * straight through the content provider, and syncFlags values are checked against what each step
 * should leave.
 */
package nl.lorbevex.pocket.time;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static nl.lorbevex.pocket.PocketTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.*;
import android.database.Cursor;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.*;
import android.view.*;
import android.view.animation.*;
import android.widget.*;

import com.actionbarsherlock.view.ActionMode;
import com.google.gson.JsonObject;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import nl.lorbevex.pocket.*;
import nl.lorbevex.pocket.Timer;
import nl.lorbevex.pocket.contacts.ContactsActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.*;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.util.Dates;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;

@RunWith(RobolectricTestRunner.class)
public class TimeTest {

    @Before
    public void setUp() throws Exception {
        startService();
        // A started clock animates without end: frames come only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void timerRunBecomesDraftThenIsSentAndShownInWeek() throws Exception {
        Account account = signInAndSetUp();
        String comment = "flow " + System.nanoTime();
        // Starting with the start-clock extra runs the clock at once; it is paused before the ring
        // is dragged, and the drag sets the time.
        TimerActivity timer = build(TimerActivity.class, new Intent().putExtra(TimerActivity.EXTRA_START_CLOCK, true)).get();
        click(timer, R.id.pause);
        frame();
        // Three 35-degree steps, which the assertion below expects to make 3 minutes.
        drag(timer, 0, 35, 70, 105);
        click(timer, R.id.finish);
        // Finish starts the registration form for a result, and its intent carries the timer's
        // time.
        Intent register = shadowOf(timer).getNextStartedActivityForResult().intent;
        TimeRegistrationActivity registration = build(TimeRegistrationActivity.class, register).get();
        assertEquals("3", text(registration, R.id.minutes));
        click(registration, R.id.activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickProject(registration);
        type(registration, R.id.comment, comment);
        click(registration, R.id.save_draft);
        assertEquals(RESULT_OK, shadowOf(registration).getResultCode());
        // A saved draft is stored with sync flag 1.
        assertEquals(1, timesheets().get(0).syncFlags);
        shadowOf(timer).receiveResult(register, RESULT_OK, null);
        assertTrue(timer.isFinishing());
        // When the form answers RESULT_OK the timer screen closes and the stored timer is reset to
        // zero.
        assertEquals(0, TimerActivity.getTimer(timer).getElapsed());

        TimesheetsActivity sheets = build(TimesheetsActivity.class, null).get();
        ListView drafts = page(sheets, 0).getListView();
        await(() -> drafts.getCount() == 1);
        drafts.performItemClick(null, 0, drafts.getItemIdAtPosition(0));
        TimeRegistrationActivity draft = build(TimeRegistrationActivity.class, shadowOf(sheets).getNextStartedActivity()).get();
        click(draft, R.id.send);
        assertEquals(RESULT_OK, shadowOf(draft).getResultCode());
        // Sending changes the flag from 1 to 2 and asks the content resolver for a sync whose
        // first type is a timesheet submit.
        assertEquals(2, timesheets().get(0).syncFlags);
        assertEquals(Type.TIMESHEET_SUBMIT.ordinal(), ShadowContentResolver.getStatus(account,
                PocketContentProvider.AUTHORITY).syncExtras.getInt("types0"));
        sync(account, Type.TIMESHEET_SUBMIT);
        // After the submit sync the row is gone locally and the stub holds it with the picked
        // project's id.
        assertTrue(timesheets().isEmpty());
        assertEquals("201", posted(comment).get("project_id").getAsString());

        sheets = build(TimesheetsActivity.class, null).get();
        sync(account, Type.TIMESHEETS);
        ListView week = page(sheets, 1).getListView();
        TimesheetsWeekAdapter days = (TimesheetsWeekAdapter) week.getAdapter();
        // Days from this week's Monday to today; rounding absorbs a 23- or 25-hour day, for
        // example 47 hours over 24 gives 1.96, which rounds to 2.
        int day = (int) Math.round((Dates.midnight(new Date()).getTime() - Dates.mondayThisWeek().getTime()) / 864e5);
        await(() -> week.getCount() == 7 && days.isEnabled(day));
        View row = days.getView(day, null, week);
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DATE)), text(row, R.id.day_date));
        // Opening today's row starts the day detail, which must list the run as Development, 3
        // minutes.
        week.performItemClick(row, day, day + 1);
        TimesheetDayDetailActivity detail = build(TimesheetDayDetailActivity.class, shadowOf(sheets).getNextStartedActivity()).get();
        ListView rows = ((ListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.single_fragment)).getListView();
        await(() -> rows.getCount() > 0);
        boolean found = false;
        for (int i = 0; i < rows.getCount(); i++) {
            View r = rows.getAdapter().getView(i, null, rows);
            found |= text(r, R.id.day_name).equals("Development") && text(r, R.id.summary).equals("3 minutes");
        }
        assertTrue(found);
    }

    @Test
    public void timerRunsOnThroughPreferencesAndCapsItsTime() {
        Timer timer = new Timer();
        timer.start();
        // 7530 seconds, which reads back as 2 hours and 5 minutes after a reload from preferences.
        timer.setTime(2 * 3600 + 5 * 60 + 30);
        save(timer);
        timer = TimerActivity.getTimer(context());
        assertTrue(timer.isStarted());
        assertEquals(2, timer.getHours());
        assertEquals(5, timer.getMinutes());
        timer.stop();
        timer.setTime(23 * 3600 + 50 * 60);
        timer.adjust(20);
        // 85800 seconds plus the adjustment must hit the 24-hour cap exactly, so adjusting by 20
        // has to add at least 600 seconds and the total is then held at 86400.
        assertEquals(24 * 3600, timer.getElapsedSeconds());
        assertEquals(0, Timer.getCappedSeconds(-5));
        // The constructor takes milliseconds; 25 hours are capped to 24 as well.
        assertEquals(24 * 3600, new Timer(25 * 3600 * 1000L).getElapsedSeconds());
    }

    @Test
    public void clockPlaysPausesAdjustsClearsRedoesAndDashboardTileFollows() throws Exception {
        SetupActivity.setSetupComplete(context(), true);
        DashboardActivity dashboard = dashboard();
        assertEquals("Start clock", text(dashboard.findViewById(R.id.clock), R.id.text));
        click(dashboard, R.id.clock);
        // The tile only asks for a started clock through the extra; the timer below is built
        // without it, so the clock starts stopped with finish disabled.
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getBooleanExtra(TimerActivity.EXTRA_START_CLOCK, false));
        ActivityController<TimerActivity> controller = build(TimerActivity.class, new Intent());
        TimerActivity timer = controller.get();
        assertFalse(timer.findViewById(R.id.finish).isEnabled());
        click(timer, R.id.play);
        controller.pause().stop();
        // While the timer screen is stopped, the dashboard tile shows the running clock, a few
        // seconds in.
        assertTrue(text(dashboard().findViewById(R.id.clock), R.id.text).matches("00:00:0\\d"));
        controller.start().resume();
        click(timer, R.id.pause);
        frame();
        drag(timer, 0, 35, 70, 105, 140, 175);
        // Five 35-degree steps forward, then two 40-degree steps back, leave 3 minutes.
        drag(timer, 90, 50, 10);
        assertEquals("00:03", text(timer, R.id.time_hours_minutes));
        // The ring turns 175 degrees, then 80 back from where the second drag begins.
        float[] ring = new float[9];
        ((ImageView) timer.findViewById(R.id.clock_ring_edit)).getImageMatrix().getValues(ring);
        assertEquals(95, Math.toDegrees(Math.atan2(ring[Matrix.MSKEW_Y], ring[Matrix.MSCALE_X])), 0.5);
        click(timer, R.id.clock_clear);
        assertEquals("00:00", text(timer, R.id.time_hours_minutes));
        assertFalse(timer.findViewById(R.id.finish).isEnabled());
        endAnimation(timer.findViewById(R.id.clock_ring_edit));
        click(timer, R.id.clock_redo);
        assertEquals("00:03", text(timer, R.id.time_hours_minutes));
        click(timer, R.id.finish);
        Intent register = shadowOf(timer).getNextStartedActivityForResult().intent;
        // 3 minutes are handed over as 0.05 hours.
        assertEquals(3 / 60f, ((Timesheet) register.getParcelableExtra("registration")).quantity, 0.0001f);
        shadowOf(timer).receiveResult(register, RESULT_CANCELED, null);
        controller.pause();
        // Cancelling the form keeps the time: 180 seconds, and the tile then reads as paused.
        assertEquals(180, TimerActivity.getTimer(timer).getElapsedSeconds());
        assertEquals("Clock paused", text(dashboard().findViewById(R.id.clock), R.id.text));
    }

    @Test
    public void ringCountsAMinutePerThirtyDegreesTheShortWayRound() {
        SetupActivity.setSetupComplete(context(), true);
        // 150 seconds, so the clock starts at 2 minutes 30.
        save(new Timer(150 * 1000L));
        TimerActivity timer = build(TimerActivity.class, new Intent()).get();
        View ring = timer.findViewById(R.id.clock_ring_edit);
        float c = ring.getWidth() / 2f;
        // A touch 20 px from the centre is not taken by the ring.
        assertFalse(ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c + 20, c, 0)));
        // From 340 to 15 degrees is taken as 35 degrees forward across zero, not 325 back; the
        // assertions expect 00:03 with the seconds at zero.
        drag(timer, 340, 15);
        assertEquals("00:03", text(timer, R.id.time_hours_minutes));
        assertEquals(":00", text(timer, R.id.time_seconds));
        // The assertion expects the 90 degrees, moved as 65 then 25, to add only 2 minutes, not 3.
        drag(timer, 0, 65, 90);
        assertEquals("00:05", text(timer, R.id.time_hours_minutes));
        // Seven 35-degree steps back take more than the 5 minutes present; the time stops at zero
        // and finish is disabled again.
        drag(timer, 0, -35, -70, -105, -140, -175, -210, -245);
        assertEquals("00:00", text(timer, R.id.time_hours_minutes));
        assertFalse(timer.findViewById(R.id.finish).isEnabled());
    }

    @Test
    public void sendMarksWhatIsMissingAndIsRefusedInDemoMode() throws Exception {
        signInAndSetUp();
        TimeRegistrationActivity registration = build(TimeRegistrationActivity.class,
                new Intent().putExtra("registration", sheet(new Date(), 0, 0))).get();
        click(registration, R.id.send);
        for (int id : new int[] { R.id.activity, R.id.project, R.id.hours, R.id.minutes }) {
            assertTrue(marked(registration, id));
        }
        click(registration, R.id.activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Meeting", text(registration, R.id.activity));
        type(registration, R.id.hours, "2");
        type(registration, R.id.minutes, "456");
        // The minutes field keeps only two characters, so "456" becomes "45".
        assertEquals("45", text(registration, R.id.minutes));
        assertEquals(View.GONE, registration.findViewById(R.id.minutes).findViewById(R.id.count).getVisibility());
        click(registration, R.id.send);
        assertFalse(marked(registration, R.id.activity) || marked(registration, R.id.hours));
        // Activity and hours are now set and unmarked; only the project is still missing.
        assertTrue(marked(registration, R.id.project));
        pickProject(registration);
        SetupActivity.setDemo(registration, true);
        click(registration, R.id.send);
        assertEquals(registration.getString(R.string.sending_disabled_demo), ShadowToast.getTextOfLatestToast());
        assertFalse(registration.isFinishing());
        // In demo mode sending shows a toast, keeps the form open and stores nothing.
        assertTrue(timesheets().isEmpty());
    }

    @Test
    public void draftsTabListsUnsentOnesAndDeletesTheSelected() throws Exception {
        SetupActivity.setSetupComplete(context(), true);
        for (int flags : new int[] { 1, 2, 4, 8 }) {
            // One sheet for each flag value; only three of the four appear on the drafts page.
            put(sheet(new Date(), flags, flags));
        }
        ActivityController<TimesheetsActivity> controller = build(TimesheetsActivity.class, null);
        TimesheetsActivity sheets = controller.get();
        ListView drafts = page(sheets, 0).getListView();
        await(() -> drafts.getCount() == 3);
        drafts.performItemClick(null, 1, drafts.getItemIdAtPosition(1));
        // With no selection a click on position 1 starts nothing.
        assertNull(shadowOf(sheets).getNextStartedActivity());
        // A long click starts delete mode and selects that row; the next click then adds its row
        // to the selection.
        drafts.getOnItemLongClickListener().onItemLongClick(drafts, null, 0, drafts.getItemIdAtPosition(0));
        await(() -> drafts.getCount() == 2);
        drafts.performItemClick(null, 1, drafts.getItemIdAtPosition(1));
        assertEquals(2, drafts.getCheckedItemIds().length);
        // The action mode is private to the fragment, so it is read by reflection to press its
        // first menu item.
        Field field = TimesheetDraftsFragment.class.getDeclaredField("mDeleteMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(page(sheets, 0));
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        frame();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> drafts.getCount() == 1);
        assertEquals(2, timesheets().get(0).syncFlags);
        // The two selected drafts are deleted; the rows with flags 2 and 8 are left.
        assertEquals(8, timesheets().get(1).syncFlags);

        // The device turns while the question is open; the restored one still deletes.
        drafts.getOnItemLongClickListener().onItemLongClick(drafts, null, 0, drafts.getItemIdAtPosition(0));
        await(() -> drafts.getCheckedItemIds().length == 1);
        mode = (ActionMode) field.get(page(sheets, 0));
        mode.getMenu().performIdentifierAction(mode.getMenu().getItem(0).getItemId(), 0);
        frame();
        Bundle state = new Bundle();
        // The activity is destroyed with the delete question open, and a new one is set up from
        // the saved state.
        controller.pause().stop().saveInstanceState(state).destroy();
        Robolectric.buildActivity(TimesheetsActivity.class).setup(state);
        frame();
        // Confirming the restored question must still delete, leaving one row in the table.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> timesheets().size() == 1);
    }

    @Test
    public void summaryAddsServerTimeOfEachHalfOpenDay() {
        Date start = Dates.midnight(new Date(100 * 86400000L));
        long day = 86400000L;
        put(sheet(start, 1, 8));
        put(sheet(new Date(start.getTime() + day - 1), 0.5f, 9));
        put(sheet(new Date(start.getTime() + day), 2, 8));
        put(sheet(new Date(start.getTime() - 1), 4, 8));
        // The query below counts only rows with flag 8 in them (8 and 9 here) and ignores flags 1
        // and 4.
        put(sheet(start, 16, 1));
        put(sheet(start, 32, 4));
        Cursor cursor = context().getContentResolver().query(PocketContentProvider.getTimesheetSummaryUri(
                new Date(start.getTime() + 3600000)), null, null, null, null);
        List<TimesheetSummary> days = CupboardFactory.cupboard().withCursor(cursor).list(TimesheetSummary.class);
        assertEquals(start, days.get(0).date);
        // The first summary day runs from that midnight up to, but not including, the next one: 1
        // plus the 0.5 one millisecond before its end, while the row one millisecond before the
        // start is left out.
        assertEquals(1.5f, days.get(0).quantity, 0.0001f);
        // The row at the next midnight belongs to the second day alone.
        assertEquals(2f, days.get(1).quantity, 0.0001f);

        // Sunday 29 March 2026 lasts 23 hours in Amsterdam; Monday's time is Monday's alone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
        try {
            Date sunday = new GregorianCalendar(2026, Calendar.MARCH, 29).getTime();
            put(sheet(new GregorianCalendar(2026, Calendar.MARCH, 30).getTime(), 3, 8));
            days = CupboardFactory.cupboard().withCursor(context().getContentResolver().query(
                    PocketContentProvider.getTimesheetSummaryUri(sunday), null, null, null, null))
                    .list(TimesheetSummary.class);
            assertEquals(0f, days.get(0).quantity, 0.0001f);
            // If the day were taken as 24 hours from Sunday's midnight, Monday's row at 00:00
            // would fall inside Sunday; the check keeps it in Monday.
            assertEquals(3f, days.get(1).quantity, 0.0001f);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void submitMarksRejectedOnesFailedAndDeletesSentOnes() throws Exception {
        Account account = signInAndSetUp();
        Activity gone = new Activity();
        gone.id = "999";
        put(gone);
        String comment = "old " + System.nanoTime();
        // 2 hours 6 minutes, posted as 2.1.
        Timesheet sent = sheet(new Date(System.currentTimeMillis() - 8 * 86400000L), 2 + 6 / 60f, 2);
        sent.activity = activity("1");
        sent.comments = comment;
        put(sent);
        Timesheet rejected = sheet(new Date(), 1, 2);
        // Activity 999 exists only locally, so the stub rejects this row.
        rejected.activity = activity("999");
        put(rejected);
        put(sheet(new Date(), 1, 1));
        sync(account, Type.TIMESHEET_SUBMIT, Type.TIMESHEETS);
        assertEquals(2.1, posted(comment).get("quantity").getAsDouble(), 0.001);
        List<Timesheet> left = timesheets();
        // The rejected row is kept with flag 4, the draft keeps flag 1, and the sent row is
        // deleted.
        assertEquals(4, left.get(0).syncFlags);
        assertEquals(1, left.get(1).syncFlags);
        for (Timesheet t : left) {
            // No local row, kept or fetched by the timesheets sync, carries the sent comment.
            assertFalse(comment.equals(t.comments));
        }
    }

    static Timesheet sheet(Date date, float quantity, int flags) {
        Timesheet t = new Timesheet();
        t.date = date;
        t.quantity = quantity;
        t.syncFlags = flags;
        return t;
    }

    static ProviderCompartment db() {
        return CupboardFactory.cupboard().withContext(context());
    }

    static Activity activity(String id) {
        // The first stored activity whose id equals the argument.
        return db().query(PocketContentProvider.getBaseUri(Activity.class), Activity.class).withSelection("id = ?", id).get();
    }

    static void put(Object entity) {
        // The provider URI is chosen from the entity's own class.
        db().put(PocketContentProvider.getBaseUri(entity.getClass()), entity);
    }

    static List<Timesheet> timesheets() {
        return db().query(PocketContentProvider.getBaseUri(Timesheet.class), Timesheet.class).list();
    }

    static JsonObject posted(String comment) {
        for (JsonObject t : StubService.getPosted(USER, "timesheets")) {
            if (comment.equals(t.get("comments").getAsString())) {
                return t;
            }
        }
        // A comment the stub never received gives null, so callers that go on to read a field fail
        // there.
        return null;
    }

    static void save(Timer timer) {
        SharedPreferences.Editor editor = context().getSharedPreferences("timer", 0).edit();
        timer.save(editor);
        // commit writes synchronously, so a following getTimer reads the saved state.
        editor.commit();
    }

    static boolean marked(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.label)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.label_error);
    }

    static void pickProject(TimeRegistrationActivity registration) {
        click(registration, R.id.project);
        Intent pick = shadowOf(registration).getNextStartedActivityForResult().intent;
        // The project field opens the contacts picker; the test answers with its own project
        // instead of running the picker.
        assertEquals(ContactsActivity.ACTION_PICK_PROJECT, pick.getAction());
        Project project = new Project();
        project.project_id = "201";
        project.project_name = "Warehouse scanner app";
        project.client = new Contact();
        project.client.name = "Veldhoven Logistiek";
        shadowOf(registration).receiveResult(pick, RESULT_OK, new Intent().putExtra(ContactsActivity.EXTRA_PROJECT, project));
        assertEquals("Veldhoven Logistiek", text(registration, R.id.client));
        assertEquals("Warehouse scanner app", text(registration, R.id.project));
    }

    static <A extends FragmentActivity> ActivityController<A> build(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        // One frame after setup lets first posted work and layout run.
        frame();
        return controller;
    }

    static DashboardActivity dashboard() {
        return build(DashboardActivity.class, null).get();
    }

    static ListFragment page(FragmentActivity activity, int page) {
        // The tag a FragmentPagerAdapter gives the fragment it adds for that page.
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    /** The view itself, or the value part of a label-value field. */
    static View value(View parent, int id) {
        View view = parent.findViewById(id);
        View value = view.findViewById(R.id.value);
        return value != null ? value : view;
    }

    static void click(FragmentActivity activity, int id) {
        value(activity.getWindow().getDecorView(), id).performClick();
    }

    static void type(FragmentActivity activity, int id, String text) {
        ((TextView) value(activity.getWindow().getDecorView(), id)).setText(text);
    }

    static String text(FragmentActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return String.valueOf(((TextView) value(parent, id)).getText());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            frame();
            // Each poll first moves the main looper on a frame, since loads and animations only
            // advance that way here.
            return condition.getAsBoolean();
        });
    }

    static void frame() {
        // Runs everything due in the next 300 ms of the paused main looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Ends a view's animation as its last frame would: view animations do not advance here. */
    static void endAnimation(View view) {
        Animation animation = view.getAnimation();
        // The first call starts the animation at time zero; the second, past its duration hint,
        // brings it to its end.
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(animation.computeDurationHint() + 1, new Transformation());
        frame();
    }

    /** Touches the edit ring 100 px from its centre at the first angle, moves through the rest, lets go. */
    static void drag(FragmentActivity activity, int... degrees) {
        View ring = activity.findViewById(R.id.clock_ring_edit);
        // The centre is taken as half the width on both axes; angles grow clockwise on screen,
        // because y points down.
        float c = ring.getWidth() / 2f;
        for (int i = 0; i < degrees.length; i++) {
            double r = Math.toRadians(degrees[i]);
            ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    c + (float) (100 * Math.cos(r)), c + (float) (100 * Math.sin(r)), 0));
        }
        // The release position is not used; the drag ends on the last move point.
        ring.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
