/*
 * Robolectric tests of the personal screens: the profile page, booking leave and illness, the
 * leave list and calendar, and the leave and illness sync against a stub service. Every test
 * starts from setUp, which resets the broadcast singleton, starts the stub service, signs in and
 * makes sure the user is not ill. Helpers read and write model rows through Cupboard on the
 * content provider's per-class base URI, and runRequestedSync plays the sync manager by running
 * whatever sync the app last asked for. Many steps then poll with waitFor, because cursor loads
 * and async tasks finish later than the click that starts them.
 */
package nl.lorbevex.pocket.personal;

import static nl.lorbevex.pocket.PocketTestSupport.context;
import static nl.lorbevex.pocket.PocketTestSupport.sync;
import static nl.lorbevex.pocket.PocketTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SettingsActivity;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Illness;
import nl.lorbevex.pocket.model.IllnessReason;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveBalance;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.util.Dates;
import nl.lorbevex.pocket.widget.calendar.CalendarView;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

    /**
     * Milliseconds: HOUR is 3,600,000 and DAY is 86,400,000, so spans like 17 * HOUR / 2 give
     * exact millisecond lengths.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;

    /**
     * Set in setUp and passed to every sync call and to the shadow content resolver.
     */
    private Account mAccount;
    /**
     * Talks to the stub service directly, so tests can change or read server state without going
     * through the app.
     */
    private PocketServiceClient mClient;

    /**
     * Runs before every test, so each test sees a signed-in account and a user who is not ill,
     * both at the service and in the local store.
     */
    @Before
    public void setUp() throws Exception {
        // One LocalBroadcastManager lives per JVM, with earlier tests' screens still registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a fresh manager with no stale
        // receivers.
        instance.set(null, null);
        PocketTestSupport.startService();
        mAccount = PocketTestSupport.signInAndSetUp();
        mClient = PocketServiceClient.create(context());
        // If the service still has the user ill, report recovery there and sync it down, so local
        // and remote status both start as not ill.
        IllnessStatus status = mClient.getIllness();
        if (status.is_ill) {
            status.end_time = new Date();
            mClient.reportBetter(status);
            sync(mAccount, Type.ILLNESS_STATUS);
        }
    }

    /**
     * Reads the first row of a model's table, or null when the table is empty, which is how tests
     * check that nothing was stored.
     */
    private static <T> T get(Class<T> clz) {
        return CupboardFactory.cupboard().withContext(context()).get(PocketContentProvider.getBaseUri(clz), clz);
    }

    /**
     * Looks a row up by its id column; the id is given as a string, e.g. "1".
     */
    private static <T> T byId(Class<T> clz, String id) {
        return CupboardFactory.cupboard().withContext(context()).query(PocketContentProvider.getBaseUri(clz), clz)
                .withSelection("id = ?", id).get();
    }

    /**
     * Finds a leave by start time; the column is matched against the millisecond value as a
     * string, and null means no such leave was stored.
     */
    private static Leave stored(long start) {
        return CupboardFactory.cupboard().withContext(context()).query(PocketContentProvider.getBaseUri(Leave.class),
                Leave.class).withSelection("start_time = ?", String.valueOf(start)).get();
    }

    /**
     * Inserts or updates the entity in the table picked by its own class.
     */
    private static void put(Object entity) {
        CupboardFactory.cupboard().withContext(context()).put(PocketContentProvider.getBaseUri(entity.getClass()), entity);
    }

    /**
     * Builds a leave with type and reason id "1" taken from the local store; syncFlags is set as
     * given, e.g. 2 for one waiting to be sent.
     */
    private static Leave leave(long start, long end, int syncFlags) {
        Leave leave = new Leave();
        leave.start_time = new Date(start);
        leave.end_time = new Date(end);
        leave.type = byId(LeaveType.class, "1");
        leave.reason = byId(LeaveReason.class, "1");
        leave.syncFlags = syncFlags;
        return leave;
    }

    /**
     * clear() zeroes the time fields, so the result is local midnight; month counts from zero, so
     * date(2031, 5, 2) is 2 June 2031.
     */
    private static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }

    /** Taps a LabelValueTextView and picks from the list it opens. */
    private static void pick(Activity activity, int id, int item) {
        activity.findViewById(id).findViewById(R.id.value).performClick();
        // The index selects the item in the dialog the click just opened, so nothing may open
        // another dialog in between.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches the whole window through its decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * A field counts as in error when its label is drawn in the label_error colour, since no other
     * error state is checked.
     */
    private static boolean isError(Activity activity, int id) {
        return ((TextView) activity.findViewById(id).findViewById(R.id.label)).getCurrentTextColor()
                == activity.getResources().getColor(R.color.label_error);
    }

    /**
     * True when the view's drawable state holds state_marked, the state the calendar uses for days
     * with leave.
     */
    private static boolean isMarked(View day) {
        return IntStream.of(day.getDrawableState()).anyMatch(s -> s == R.attr.state_marked);
    }

    /**
     * Submits an illness straight to the service, so the service says ill while the local store
     * has not synced it yet.
     */
    private void reportSickAtService() throws Exception {
        Illness illness = new Illness();
        illness.start_time = illness.end_time = new Date();
        illness.reason = byId(IllnessReason.class, "1");
        illness.comment = "";
        mClient.submitIllness(get(Self.class), illness);
    }

    /** Runs the sync the app last asked for, as the sync manager would. */
    private void runRequestedSync() {
        // Types come as ordinals under keys "types0", "types1" and so on; the loop stops at the
        // first missing index.
        Bundle extras = ShadowContentResolver.getStatus(mAccount, PocketContentProvider.AUTHORITY).syncExtras;
        List<Type> types = new ArrayList<Type>();
        for (int i = 0; extras.containsKey("types" + i); i++) {
            types.add(Type.values()[extras.getInt("types" + i)]);
        }
        // Fails the test when the app asked for no sync at all.
        assertFalse(types.isEmpty());
        sync(mAccount, types.toArray(new Type[0]));
        // Android passes a change of the base URI on to observers of the model URIs; Robolectric does not.
        for (Class<?> clz : new Class<?>[] { Leave.class, LeaveBalance.class }) {
            context().getContentResolver().notifyChange(PocketContentProvider.getBaseUri(clz), null);
        }
    }

    /**
     * Checks the profile texts and that each button starts its own screen.
     */
    @Test
    public void personalScreenShowsUserAndOpensItsScreens() {
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals("Anouk Brandsma Lorbevex B.V. Software developer", text(personal, R.id.fullname) + " "
                + text(personal, R.id.organisation) + " " + text(personal, R.id.title));
        // Buttons and screens pair up by index; getNextStartedActivity takes the intent off the
        // queue, so each check sees only the last click.
        int[] buttons = { R.id.leaves, R.id.sick, R.id.settings, R.id.wkbutton };
        Class<?>[] screens = { LeavesActivity.class, BookIllnessActivity.class, SettingsActivity.class,
                WkPouleActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            personal.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(personal).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Books leave for a day picked in the calendar, sends it, and follows it through the sync into
     * balance, calendar mark and list.
     */
    @Test
    public void leaveSentShowsInCalendarAndListWithBalanceLowered() throws Exception {
        sync(mAccount, Type.LEAVE_BALANCE);
        // The baseline balance comes from the service, so the drop after booking can be checked.
        int before = get(LeaveBalance.class).balance;
        ActivityController<LeavesActivity> controller = Robolectric.buildActivity(LeavesActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_view_calendar);
        // Idling the main looper lets the switch to the calendar finish before the grid is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        TableLayout grid = (TableLayout) controller.get().findViewById(R.id.cal_calendar_grid);
        View cell = ((TableRow) grid.getChildAt(1)).getChildAt(2);
        cell.performClick();
        // Each calendar cell carries its day as a Date tag, which finds the same day after
        // recreation and is compared with the posted start_time.
        Date wednesday = (Date) cell.getTag();
        // The picked day survives turning the device.
        LeavesActivity leaves = controller.recreate().get();
        View day = leaves.findViewById(R.id.calendar).findViewWithTag(wednesday);
        shadowOf(leaves).clickMenuItem(R.id.menu_add_leave);
        // Pausing and stopping mimics the leaves screen going to the background while the booking
        // screen is shown.
        controller.pause().stop();

        Intent next = shadowOf(leaves).getNextStartedActivity();
        ActivityController<BookLeaveActivity> book = Robolectric.buildActivity(BookLeaveActivity.class, next).setup();
        pick(book.get(), R.id.leave_reason, 0);
        book.get().findViewById(R.id.leave_send).performClick();
        // A sent leave is first stored locally with flag 2 and is not yet posted.
        assertEquals(2, get(Leave.class).syncFlags);
        book.pause().stop().destroy();
        controller.restart().resume();

        // The first requested sync posts the leave; the second, asked for afterwards, brings the
        // lowered balance down.
        runRequestedSync();
        List<JsonObject> posted = StubService.getPosted("anouk", "leaves");
        assertEquals(Dates.getIsoDate(wednesday),
                posted.get(posted.size() - 1).get("start_time").getAsString());
        runRequestedSync();
        assertEquals(before - 1, get(LeaveBalance.class).balance);
        // The day view was found before the sync and is watched until the loader marks it.
        waitFor(() -> isMarked(day));
        waitFor(() -> ((ListView) leaves.findViewById(android.R.id.list)).getCount() > 0);

        shadowOf(leaves).clickMenuItem(R.id.menu_view_list);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> text(leaves, R.id.leave_balance).equals("Leave balance: " + (before - 1) + " days"));
        ListView list = (ListView) leaves.findViewById(android.R.id.list);
        waitFor(() -> list.getCount() > 0);
        // After a successful submit the stored leave carries flag 8.
        assertEquals(8, ((Leave) list.getItemAtPosition(0)).syncFlags);
    }

    /**
     * Sending without type and reason flags both fields; in demo mode sending only shows a toast,
     * closes the screen and stores no leave.
     */
    @Test
    public void bookLeaveMarksMissingTypeAndReasonAndSendsNothingInDemo() {
        Leave leave = new Leave();
        leave.start_time = leave.end_time = new Date();
        leave.allDay = true;
        leave.setAllDay();
        BookLeaveActivity book = Robolectric.buildActivity(BookLeaveActivity.class,
                new Intent().putExtra("leave", leave)).setup().get();
        book.findViewById(R.id.leave_send).performClick();
        assertTrue(isError(book, R.id.leave_type) && isError(book, R.id.leave_reason));
        pick(book, R.id.leave_type, 0);
        book.findViewById(R.id.leave_send).performClick();
        // With a type but no reason, only the reason stays in error and the screen stays open.
        assertTrue(!isError(book, R.id.leave_type) && isError(book, R.id.leave_reason) && !book.isFinishing());
        pick(book, R.id.leave_reason, 0);
        SetupActivity.setDemo(book, true);
        book.findViewById(R.id.leave_send).performClick();
        assertEquals(book.getString(R.string.sending_disabled_demo), ShadowToast.getTextOfLatestToast());
        assertTrue(book.isFinishing());
        assertNull(get(Leave.class));
    }

    /**
     * Sends an illness report while the screen is recreated, then reports better from the
     * dashboard.
     */
    @Test
    public void reportSickThenBetterFromDashboard() throws Exception {
        ActivityController<PersonalActivity> personal = Robolectric.buildActivity(PersonalActivity.class).setup();
        personal.get().findViewById(R.id.sick).performClick();
        personal.pause().stop();
        Intent next = shadowOf(personal.get()).getNextStartedActivity();
        ActivityController<BookIllnessActivity> book = Robolectric.buildActivity(BookIllnessActivity.class, next).setup();
        pick(book.get(), R.id.illness_reason, 0);
        // The device turns while the report is sent; it is sent once.
        List<Runnable> sends = new ArrayList<Runnable>();
        // Async tasks are queued in the list instead of running, so the send is still pending
        // while the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(sends::add);
        book.get().findViewById(R.id.illness_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        book.recreate();
        // One queued task shows that recreation did not start a second send.
        assertEquals(1, sends.size());
        sends.get(0).run();
        waitFor(book.get()::isFinishing);
        book.pause().stop().destroy();
        assertTrue(get(IllnessStatus.class).is_ill);
        // The local status takes the illness id the service gave out.
        assertEquals(mClient.getIllness().illness_id, get(IllnessStatus.class).illness_id);

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        View health = dashboard.findViewById(R.id.personal_health);
        waitFor(health::isShown);
        health.performClick();
        // Tapping the health item asks for a sync, which sends the recovery.
        runRequestedSync();
        assertFalse(get(IllnessStatus.class).is_ill || mClient.getIllness().is_ill);
        assertEquals(dashboard.getString(R.string.reported_better_title), text(dashboard, R.id.notification_title));
    }

    /**
     * A report the service refuses shows a failure toast and keeps the screen open; after a sync
     * the profile offers "better".
     */
    @Test
    public void failedSickReportSaysSoAndPersonalScreenOffersBetter() throws Exception {
        // The user is already ill at the service, and the test expects the app's own report to
        // fail.
        reportSickAtService();
        ActivityController<BookIllnessActivity> book = Robolectric.buildActivity(BookIllnessActivity.class).setup();
        pick(book.get(), R.id.illness_reason, 1);
        book.get().findViewById(R.id.illness_send).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(book.get().getString(R.string.book_illness_failed), ShadowToast.getTextOfLatestToast());
        // The failed report leaves the local status not ill until the next sync.
        assertFalse(book.get().isFinishing() || get(IllnessStatus.class).is_ill);
        book.pause().stop().destroy();

        sync(mAccount, Type.ILLNESS_STATUS);
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(personal.getString(R.string.profile_health_better), text(personal, R.id.sick));
    }

    /**
     * Checks how the leave sync stores leaves coming down and marks leaves going up.
     */
    @Test
    public void leaveSyncsMarkAllDayAtEightAndAHalfHoursSkipUnknownTypesAndFlagRefusals() throws Exception {
        // 2 June 2031 at 09:00 local time.
        long start = date(2031, 5, 2).getTime() + 9 * HOUR;
        Self self = get(Self.class);
        // 17 * HOUR / 2 is 8.5 hours, which is stored as all day; the next leave lasts 84 * HOUR /
        // 10, 8.4 hours, and is not.
        mClient.submitLeave(leave(start, start + 17 * HOUR / 2, 0), self);
        mClient.submitLeave(leave(start + DAY, start + DAY + 84 * HOUR / 10, 0), self);
        Leave special = leave(start + 2 * DAY, start + 2 * DAY + HOUR, 0);
        special.type = byId(LeaveType.class, "2");
        mClient.submitLeave(special, self);
        // Deleting type 2 locally after submitting makes the third leave's type unknown, so the
        // sync does not store it.
        CupboardFactory.cupboard().withContext(context())
                .delete(PocketContentProvider.getBaseUri(LeaveType.class), "id = ?", "2");
        sync(mAccount, Type.LEAVES);
        assertTrue(stored(start).allDay);
        assertFalse(stored(start + DAY).allDay);
        assertNull(stored(start + 2 * DAY));

        // Two leaves wait to be sent with flag 2; the second ends an hour before it starts.
        put(leave(start + 3 * DAY, start + 3 * DAY + HOUR, 2));
        put(leave(start + 4 * DAY, start + 4 * DAY - HOUR, 2));
        // Only the backwards leave fails: it gets flag 4 and the one-hour leave gets flag 8.
        assertEquals(1, sync(mAccount, Type.LEAVE_SUBMIT).stats.numIoExceptions);
        assertEquals(8, stored(start + 3 * DAY).syncFlags);
        assertEquals(4, stored(start + 4 * DAY).syncFlags);
    }

    /**
     * A local recovery that cannot be sent yet is not overwritten by the service's ill status.
     */
    @Test
    public void illnessSyncKeepsLocalRecoveryWhileServiceStillReportsIll() throws Exception {
        reportSickAtService();
        // The local row has changing_status set, an end time and an id the service does not know.
        IllnessStatus local = new IllnessStatus();
        local._id = 1L;
        local.illness_id = "unknown";
        local.end_time = new Date();
        local.changing_status = true;
        put(local);
        // The first sync fails once but keeps the local end time and takes over the service's
        // illness id.
        assertEquals(1, sync(mAccount, Type.ILLNESS_STATUS).stats.numIoExceptions);
        IllnessStatus kept = get(IllnessStatus.class);
        assertFalse(kept.is_ill);
        assertEquals(local.end_time, kept.end_time);
        assertEquals(mClient.getIllness().illness_id, kept.illness_id);

        // With the right id the second sync succeeds, and the status clears end time, illness id
        // and the static statusChanged flag.
        assertEquals(0, sync(mAccount, Type.ILLNESS_STATUS).stats.numIoExceptions);
        IllnessStatus better = get(IllnessStatus.class);
        assertFalse(mClient.getIllness().is_ill || better.is_ill || IllnessStatus.statusChanged);
        assertNull(better.illness_id);
        assertNull(better.end_time);
    }

    /**
     * Checks each row's text, status icon and whether it can be clicked, with leaves from 2 June
     * 2031 at 09:00.
     */
    @Test
    public void leavesAdapterDescribesSpansAndSyncStates() {
        long nine = date(2031, 5, 2).getTime() + 9 * HOUR;
        put(leave(nine, nine + 17 * HOUR / 2, 0));
        put(leave(nine + DAY, nine + DAY + 4 * HOUR, 2));
        put(leave(nine + 2 * DAY, nine + 2 * DAY + HOUR / 2, 4));
        // 09:00 on 5 June to 09:00 on 8 June counts both end days, giving 4 days; the next, 9 June
        // to 17:00 on 10 June, gives 2.
        put(leave(nine + 3 * DAY, nine + 6 * DAY, 1));
        put(leave(nine + 7 * DAY, nine + 8 * DAY + 8 * HOUR, 1));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LeavesAdapter adapter = new LeavesAdapter(activity);
        // Ordering by start_time keeps the adapter positions in the order the leaves were put.
        adapter.swapCursor(CupboardFactory.cupboard().withContext(activity)
                .query(PocketContentProvider.getBaseUri(Leave.class), Leave.class).orderBy("start_time").getCursor());
        String[] texts = { "2 June, whole day", "3 June, 4 hours", "4 June, 0.5 hour", "5 June to 8 June, 4 days",
                "9 June to 10 June, 2 days" };
        // Icon level per row: flag 4 shows level 3, while flags 0 and 1 show level 0.
        int[] levels = { 0, 0, 3, 0, 0 };
        for (int i = 0; i < texts.length; i++) {
            View row = adapter.getView(i, null, new FrameLayout(activity));
            assertEquals("Vakantie", text(row, R.id.type));
            assertEquals(texts[i], text(row, R.id.description));
            ImageView icon = (ImageView) row.findViewById(R.id.leave_status);
            // The flag-2 row hides its icon and is disabled; all others show it and can be
            // clicked.
            assertEquals(i == 1 ? View.GONE : View.VISIBLE, icon.getVisibility());
            assertEquals(i != 1, adapter.isEnabled(i));
            assertEquals(levels[i], icon.getDrawable().getLevel());
        }
    }

    /**
     * Moves a calendar across months and checks the title, the date range it reports and the marks
     * on days.
     */
    @Test
    public void calendarMovesByMonthAndMarksDays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CalendarView calendar = new CalendarView(activity, null);
        activity.setContentView(calendar);
        List<Date> range = new ArrayList<Date>();
        // The listener gets each shown range as a start and end pair, added to one flat list.
        calendar.setOnMonthChangedListener((start, end) -> range.addAll(Arrays.asList(start, end)));
        calendar.setDate(date(2024, 0, 31), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("January 2024", text(calendar, R.id.cal_month));
        // 31 January plus a month is 29 February; March ends on a Sunday, so it has no trailing week.
        calendar.findViewById(R.id.cal_month_next).performClick();
        assertEquals("February 2024", text(calendar, R.id.cal_month));
        calendar.markDate(date(2024, 1, 26));
        assertTrue(isMarked(calendar.findViewWithTag(date(2024, 1, 26))));
        calendar.findViewById(R.id.cal_month_next).performClick();
        // 26 February is still shown as a leading day of March but has lost its mark, so changing
        // month clears marks.
        assertFalse(isMarked(calendar.findViewWithTag(date(2024, 1, 26))));
        calendar.findViewById(R.id.cal_month_prev).performClick();
        assertEquals("February 2024", text(calendar, R.id.cal_month));
        // Every range starts on a Monday and ends on the Monday after the last Sunday shown:
        // January is 1 January to 5 February, February 29 January to 4 March, March 26 February to
        // 1 April.
        assertEquals(Arrays.asList(date(2024, 0, 1), date(2024, 1, 5), date(2024, 0, 29), date(2024, 2, 4),
                date(2024, 1, 26), date(2024, 3, 1), date(2024, 0, 29), date(2024, 2, 4)), range);
        // A day of the month before is reported once.
        List<Date> clicked = new ArrayList<Date>();
        calendar.setOnDayClickedListener(clicked::add);
        // 29 January is a leading day in the February view.
        calendar.findViewWithTag(date(2024, 0, 29)).performClick();
        assertEquals(Arrays.asList(date(2024, 0, 29)), clicked);
    }

    /**
     * A leave that ends exactly at tomorrow's midnight still appears in today's list in the
     * calendar view.
     */
    @Test
    public void dayListHoldsALeaveThatEndsAtItsMidnight() throws Exception {
        Date today = Dates.midnight(new Date());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(today);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Today's midnight minus 15 hours is 09:00 yesterday on a day without a clock change, so
        // the leave covers all of today.
        put(leave(today.getTime() - 15 * HOUR, tomorrow.getTimeInMillis(), 8));
        LeavesActivity leaves = Robolectric.buildActivity(LeavesActivity.class).setup().get();
        shadowOf(leaves).clickMenuItem(R.id.menu_view_calendar);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one row, so the leave is listed once.
        waitFor(() -> ((ListView) leaves.findViewById(android.R.id.list)).getCount() == 1);
    }
}
