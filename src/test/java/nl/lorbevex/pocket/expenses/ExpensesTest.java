/*
 * Tests of expense booking end to end: listing drafts, filling the booking form, receipts from the
 * gallery or camera, distance for travel, validation, the draft prompt, and sync posting to the
 * stub service. Static helpers store expenses through cupboard, start activities and drive their
 * lifecycle, answer dialogs, and write real PNG files. Tests that leave the app simulate another
 * app's result by pausing and stopping the form, delivering the result, then resuming it. Posted
 * fields are read back from the stub's record for the signed-in user and compared by index.
 */
package nl.lorbevex.pocket.expenses;

import static nl.lorbevex.pocket.PocketTestSupport.waitFor;
import static nl.lorbevex.pocket.util.LocationUtil.isBetterLocation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import javax.imageio.ImageIO;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;

@RunWith(RobolectricTestRunner.class)
public class ExpensesTest {

    /**
     * Provider URIs for expenses, expense types and the stored config row.
     */
    static final Uri EXPENSES = PocketContentProvider.getBaseUri(Expense.class);
    static final Uri TYPES = PocketContentProvider.getBaseUri(ExpenseType.class);
    static final Uri CONFIG = PocketContentProvider.getBaseUri(Config.class);
    private Account mAccount;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        mAccount = PocketTestSupport.signInAndSetUp();
        mContext = PocketTestSupport.context();
    }

    static ProviderCompartment db() {
        return CupboardFactory.cupboard().withContext(PocketTestSupport.context());
    }

    static <T extends Activity> T start(Class<T> activity) {
        return Robolectric.buildActivity(activity).setup().get();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Quantity is fixed at 5. The type is the stored ExpenseType with that server id, and it stays
     * null when typeId is null or no row matches.
     */
    static Expense expense(boolean travel, int flags, String typeId) {
        Expense e = new Expense();
        e.date = new Date();
        e.travel = travel;
        e.syncFlags = flags;
        e.quantity = 5;
        e.type = typeId == null ? null : db().query(TYPES, ExpenseType.class).withSelection("id = ?", typeId).get();
        return e;
    }

    /**
     * Writes the new row id back into the expense so later db().get(EXPENSES, e) calls find the
     * same row.
     */
    static Expense put(Expense e) {
        e._id = ContentUris.parseId(db().put(EXPENSES, e));
        return e;
    }

    /**
     * Returns the controller so tests can drive the form's lifecycle, for example while another
     * app runs.
     */
    static ActivityController<BookExpensesActivity> book(Intent intent) {
        return Robolectric.buildActivity(BookExpensesActivity.class, intent).setup();
    }

    static BookExpensesActivity book(Expense e) {
        return book(new Intent().putExtra(BookExpensesActivity.EXTRA_EXPENSE, e)).get();
    }

    /**
     * The custom field wraps an EditText; text goes into that inner view.
     */
    static void edit(Activity a, int id, String text) {
        ((LabelValueEditText) a.findViewById(id)).getEditText().setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the type picker in single_fragment, waits until all four types are listed, then clicks
     * by position. A null view is enough for performItemClick.
     */
    static void chooseType(BookExpensesActivity book, int position) throws Exception {
        book.findViewById(R.id.type).findViewById(R.id.value).performClick();
        idle();
        ListView types = ((ExpenseTypesFragment) book.getSupportFragmentManager()
                .findFragmentById(R.id.single_fragment)).getListView();
        waitFor(() -> types.getAdapter().getCount() == 4);
        types.performItemClick(null, position, 0);
        idle();
    }

    /**
     * Idles before clicking so the dialog is showing, and after so its handler has run.
     */
    static void answer(int button) {
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Writes a blank RGB PNG of the given size with the host JVM's ImageIO, creating parent
     * directories first.
     */
    static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The host's part while another app runs: stop, deliver its result, resume. */
    static void result(ActivityController<?> c, IntentForResult request, int code, Intent data) {
        // The form must be stopped before the result arrives and resumed after it, which is the
        // order the platform uses when another activity returns.
        c.pause().stop();
        shadowOf(c.get()).receiveResult(request.intent, code, data);
        c.restart().resume();
    }

    /**
     * Values come back as JSON, so numbers are compared as their string form, such as "9.4".
     */
    static String posted(int index, String field) {
        return StubService.getPosted("anouk", "expenses").get(index).get(field).getAsString();
    }

    static int sent() {
        return StubService.getPosted("anouk", "expenses").size();
    }

    @Test
    public void listShowsUnsentExpensesAndOpensOrStartsOne() throws Exception {
        for (int flags : new int[] { 1, 2, 4, 0 }) {
            put(expense(false, flags, flags == 1 ? "2" : "1"));
        }
        ExpensesActivity list = start(ExpensesActivity.class);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 3);
        // Clicking position 1 starts nothing, while position 0 opens the flag-1 expense of type
        // "2", whose description is "Meals".
        rows.performItemClick(null, 1, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
        rows.performItemClick(null, 0, 0);
        Expense opened = shadowOf(list).getNextStartedActivity().getParcelableExtra("expense");
        assertEquals("Meals", opened.type.description);
        // Menu item 2 starts a travel expense dated now, accepted if within 60 seconds.
        shadowOf(list).clickMenuItem(2);
        Expense travel = shadowOf(list).getNextStartedActivity().getParcelableExtra("expense");
        assertTrue(travel.travel && Math.abs(travel.date.getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void expenseWithReceiptIsSentAndBannerShows() throws Exception {
        ExpensesActivity list = start(ExpensesActivity.class);
        shadowOf(list).clickMenuItem(1);
        ActivityController<BookExpensesActivity> c = book(shadowOf(list).getNextStartedActivity());
        BookExpensesActivity book = c.get();
        chooseType(book, 1);
        edit(book, R.id.amount, "9,40");
        book.findViewById(R.id.add_receipt).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = png(new File(book.getCacheDir(), "gallery.png"), 40, 30);
        result(c, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(book.findViewById(R.id.receipt).isShown());
        int before = sent();
        // Menu item 1 saves and finishes the form; the EXPENSE sync then posts one expense with a
        // PNG receipt, and the list shows the sent banner.
        shadowOf(book).clickMenuItem(1);
        assertTrue(book.isFinishing());
        PocketTestSupport.sync(mAccount, Type.EXPENSE);
        assertEquals(before + 1, sent());
        assertEquals("1", posted(before, "expense_type_id"));
        assertEquals("9.4", posted(before, "quantity"));
        assertEquals("image/png", StubService.getPosted("anouk", "expenses").get(before)
                .getAsJsonObject("receipt").get("content_type").getAsString());
        assertEquals(list.getString(R.string.expense_sent), text(list, R.id.notification_title));
    }

    @Test
    public void receiptPreviewShowsPictureWithoutActionBar() throws Exception {
        Expense e = expense(false, 1, "1");
        // A 1280x960 receipt is previewed at width 640, half its size, while the action bar is
        // hidden.
        e.receiptUri = Uri.fromFile(png(new File(mContext.getCacheDir(), "r.png"), 1280, 960)).toString();
        BookExpensesActivity book = book(e);
        book.findViewById(R.id.receipt).performClick();
        idle();
        ImageView preview = (ImageView) ((ViewGroup) book.getSupportFragmentManager()
                .findFragmentById(R.id.single_fragment).getView()).getChildAt(0);
        assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertFalse(book.getSupportActionBar().isShowing());
        // Back closes only the preview: the action bar returns and the form stays open.
        book.onBackPressed();
        idle();
        assertTrue(book.getSupportActionBar().isShowing() && !book.isFinishing());

        // A file that is no picture leaves the tile without a thumbnail.
        File note = new File(mContext.getCacheDir(), "note.png");
        Files.write(note.toPath(), "no picture".getBytes());
        e.receiptUri = Uri.fromFile(note).toString();
        // With invalid image data no longer allowed, decoding the text file fails, but the receipt
        // tile is still shown.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertTrue(book(e).findViewById(R.id.receipt).isShown());
    }

    @Test
    public void travelExpenseGetsDistanceBetweenTwoPlaces() throws Exception {
        // A new travel expense with no type asks CalculateDistanceActivity for a distance. The
        // result "35.2 km" is delivered through result().
        ActivityController<BookExpensesActivity> c = book(new Intent()
                .putExtra(BookExpensesActivity.EXTRA_EXPENSE, expense(true, 0, null)));
        BookExpensesActivity book = c.get();
        book.findViewById(R.id.calculate_distance).performClick();
        IntentForResult request = shadowOf(book).getNextStartedActivityForResult();
        CalculateDistanceActivity calc = Robolectric.buildActivity(CalculateDistanceActivity.class, request.intent).setup().get();
        edit(calc, R.id.from, "Utrecht Centraal");
        edit(calc, R.id.to, "amsterdam");
        calc.findViewById(R.id.calculate).performClick();
        waitFor(calc.findViewById(R.id.use_distance)::isEnabled);
        assertEquals("35.2 km", text(calc, R.id.distance));
        calc.findViewById(R.id.use_distance).performClick();
        result(c, request, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        // The distance fills the amount with two decimals, "35.20", and posts as "35.2" with type
        // id "3".
        assertEquals("35.20", ((LabelValueEditText) book.findViewById(R.id.amount)).getEditText().getText().toString());
        int before = sent();
        shadowOf(book).clickMenuItem(1);
        PocketTestSupport.sync(mAccount, Type.EXPENSE);
        assertEquals("3", posted(before, "expense_type_id"));
        assertEquals("35.2", posted(before, "quantity"));
    }

    @Test
    public void captureTileTakesPictureIntoNewExpense() throws Exception {
        // Registering an activity for ACTION_IMAGE_CAPTURE lets the capture tile find a camera
        // app.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DashboardActivity dashboard = start(DashboardActivity.class);
        dashboard.findViewById(R.id.capture_coupon).performClick();
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        // A copy is kept so a second form can be started from the same tile intent for the cancel
        // case.
        Intent again = new Intent(capture);
        ActivityController<BookExpensesActivity> c = book(capture);
        IntentForResult request = shadowOf(c.get()).getNextStartedActivityForResult();
        // The form is recreated while the camera runs; it does not ask again.
        c.recreate();
        assertEquals(-1, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera: it writes a PNG at the requested output path and returns
        // RESULT_OK with no data. The form then takes that path as its receipt URI.
        png(new File(output.getPath()), 400, 300);
        result(c, request, Activity.RESULT_OK, null);
        assertEquals(output.toString(), c.get().getExpense().receiptUri);
        assertTrue(c.get().findViewById(R.id.receipt).isShown());

        // Cancelling the camera finishes a form that was started for a capture.
        ActivityController<BookExpensesActivity> cancelled = book(again);
        result(cancelled, shadowOf(cancelled.get()).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.get().isFinishing());
    }

    @Test
    public void missingAmountOrTypeGivesItsMessage() throws Exception {
        int[] expected = { R.string.validate_generic, R.string.validate_expense_type, R.string.validate_amount,
                R.string.validate_amount_km };
        Expense[] expenses = { expense(false, 0, null), expense(false, 0, null), expense(false, 0, "1"), expense(true, 0, null) };
        String[] amounts = { "", "3", "", "" };
        for (int i = 0; i < expenses.length; i++) {
            BookExpensesActivity book = book(expenses[i]);
            edit(book, R.id.amount, amounts[i]);
            shadowOf(book).clickMenuItem(1);
            idle();
            assertEquals(book.getString(expected[i]), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(book.isFinishing());
        }
    }

    @Test
    public void draftLeftByBackShowsInList() throws Exception {
        BookExpensesActivity book = book(expense(false, 0, null));
        edit(book, R.id.amount, "7");
        book.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(book.isFinishing());
        ExpensesActivity list = start(ExpensesActivity.class);
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> rows.getAdapter().getCount() == 1);
    }

    @Test
    public void syncFailsRejectedOrUntypedAndKeepsReceiptsWhileAnyRemain() throws Exception {
        File old = png(new File(BookExpensesActivity.getExternalReceiptsDir(mContext), "old"), 4, 4);
        ExpenseType unknown = new ExpenseType();
        unknown.id = "99";
        db().put(TYPES, unknown);
        Expense rejected = put(expense(false, 2, "99"));
        Expense stale = expense(false, 2, "99");
        stale.type._id = 999L;
        put(stale);
        Config config = db().get(CONFIG, Config.class);
        config.travel_expense_id = "";
        db().put(CONFIG, config);
        Expense travel = put(expense(true, 2, null));
        ExpensesActivity list = start(ExpensesActivity.class);
        int before = sent();
        // The sync reports I/O errors, marks all three with flag 4 and posts nothing. The old
        // receipt file is kept, and the list shows the error banner.
        assertTrue(PocketTestSupport.sync(mAccount, Type.EXPENSE).stats.numIoExceptions > 0);
        for (Expense e : new Expense[] { rejected, stale, travel }) {
            assertEquals(4, db().get(EXPENSES, e).syncFlags);
        }
        assertEquals(before, sent());
        assertTrue(old.exists());
        assertEquals(list.getString(R.string.expense_error_title), text(list, R.id.notification_title));

        // With only one valid expense pending, it is posted and the old receipt is deleted, since
        // no expense remains that could use it.
        mContext.getContentResolver().delete(EXPENSES, null, null);
        put(expense(false, 2, "2"));
        assertEquals(0, PocketTestSupport.sync(mAccount, Type.EXPENSE).stats.numIoExceptions);
        assertEquals(before + 1, sent());
        assertFalse(old.exists());

        // Without a stored config a travel expense has no type; the others still go.
        mContext.getContentResolver().delete(CONFIG, null, null);
        Expense untyped = put(expense(true, 2, null));
        put(expense(false, 2, "2"));
        PocketTestSupport.sync(mAccount, Type.EXPENSE);
        assertEquals(4, db().get(EXPENSES, untyped).syncFlags);
        assertEquals(before + 2, sent());
    }

    @Test
    public void draftPromptOnlyForRealChangesAndDiscardDeletes() throws Exception {
        // Choosing the type at position 0 on this draft counts as no change, so back finishes
        // without a dialog.
        Expense draft = put(expense(false, 1, "2"));
        BookExpensesActivity unchanged = book(draft);
        chooseType(unchanged, 0);
        unchanged.onBackPressed();
        idle();
        assertTrue(unchanged.isFinishing());

        // A changed comment prompts on back; the negative answer finishes and leaves the stored
        // comment null.
        BookExpensesActivity edited = book(draft);
        edit(edited, R.id.comment, "taxi");
        edited.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edited.isFinishing());
        assertNull(db().get(EXPENSES, draft).comment);

        // Menu item 2 deletes the stored draft and finishes the form.
        BookExpensesActivity discarded = book(draft);
        shadowOf(discarded).clickMenuItem(2);
        assertTrue(discarded.isFinishing());
        assertNull(db().get(EXPENSES, draft));
    }

    @Test
    public void removingReceiptDeletesOnlyThePictureTheAppTook() throws Exception {
        File own = png(new File(BookExpensesActivity.getExternalReceiptsDir(mContext), "1"), 40, 30);
        File gallery = png(new File(mContext.getCacheDir(), "g.png"), 40, 30);
        for (File file : new File[] { own, gallery }) {
            Expense e = expense(false, 0, "1");
            e.receiptUri = Uri.fromFile(file).toString();
            BookExpensesActivity book = book(e);
            book.findViewById(R.id.remove_receipt).performClick();
            assertTrue(book.findViewById(R.id.add_receipt).isShown());
            assertEquals(file == gallery, file.exists());
        }
    }

    @Test
    public void distanceFromCurrentPositionOrErrorForUnknownPlace() throws Exception {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = location(System.currentTimeMillis(), 10, LocationManager.GPS_PROVIDER);
        here.setLatitude(52.0894);
        here.setLongitude(5.1101);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CalculateDistanceActivity calc = start(CalculateDistanceActivity.class);
        calc.findViewById(R.id.current_location).performClick();
        assertFalse(((LabelValueEditText) calc.findViewById(R.id.from)).getEditText().isEnabled());
        String[] places = { "Amsterdam", "" };
        String[] shown = { "35.2 km", calc.getString(R.string.distance_error) };
        // A known place gives "35.2 km" and enables the use button; an empty destination gives the
        // error text and leaves it disabled.
        for (int i = 0; i < places.length; i++) {
            edit(calc, R.id.to, places[i]);
            calc.findViewById(R.id.calculate).performClick();
            String expected = shown[i];
            waitFor(() -> expected.equals(text(calc, R.id.distance)));
            assertEquals(i == 0, calc.findViewById(R.id.use_distance).isEnabled());
        }
    }

    /**
     * Builds a location with only time, accuracy and provider set.
     */
    static Location location(long time, float accuracy, String provider) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        // Time gaps of more than 120000 ms win or lose outright, whatever the accuracy. A gap of
        // exactly 120000 does not, so a newer reading that is less accurate (60 against 50) and
        // from another provider loses.
        long t = 1000000;
        Location best = location(t, 50, "gps");
        assertTrue(isBetterLocation(best, null));
        assertTrue(isBetterLocation(location(t + 120001, 900, "net"), best));
        assertFalse(isBetterLocation(location(t - 120001, 1, "gps"), best));
        assertFalse(isBetterLocation(location(t + 120000, 60, "net"), best));
        // Higher accuracy wins even 60 s older; a newer reading wins at equal accuracy, or from
        // the same provider when at most 200 less accurate (250 wins, 251 loses).
        assertTrue(isBetterLocation(location(t - 60000, 49, "net"), best));
        assertTrue(isBetterLocation(location(t + 1, 50, "net"), best));
        assertTrue(isBetterLocation(location(t + 1, 250, "gps"), best));
        assertFalse(isBetterLocation(location(t + 1, 251, "gps"), best));
        // An older reading at 49.4 against 50 counts as not more accurate and loses. Two null
        // providers count as the same, so a newer reading 100 less accurate wins.
        assertFalse(isBetterLocation(location(t - 1, 49.4f, "gps"), best));
        assertTrue(isBetterLocation(location(t + 1, 150, null), location(t, 50, null)));
    }
}
