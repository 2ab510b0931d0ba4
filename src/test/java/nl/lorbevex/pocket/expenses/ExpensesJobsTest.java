package nl.lorbevex.pocket.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.lorbevex.pocket.widget.LabelValueTextView;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class ExpensesJobsTest {

    static final Uri EXPENSES = PocketContentProvider.getBaseUri(Expense.class);
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        mAccount = PocketTestSupport.signInAndSetUp();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static ActivityController<BookExpensesActivity> book(Intent intent) {
        return Robolectric.buildActivity(BookExpensesActivity.class, intent).setup();
    }

    static Intent intent(Expense expense) {
        return new Intent().putExtra(BookExpensesActivity.EXTRA_EXPENSE, expense);
    }

    static Expense expense(boolean travel, int flags, String typeId) {
        Expense e = new Expense();
        e.date = new Date();
        e.travel = travel;
        e.syncFlags = flags;
        e.quantity = 5;
        e.type = typeId == null ? null : CupboardFactory.cupboard().withContext(PocketTestSupport.context())
                .query(PocketContentProvider.getBaseUri(ExpenseType.class), ExpenseType.class)
                .withSelection("id = ?", typeId).get();
        return e;
    }

    static Expense put(Expense e) {
        e._id = android.content.ContentUris.parseId(
                CupboardFactory.cupboard().withContext(PocketTestSupport.context()).put(EXPENSES, e));
        return e;
    }

    static void amount(Activity a, String text) {
        ((LabelValueEditText) a.findViewById(R.id.amount)).getEditText().setText(text);
    }

    static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** The host's part while another app runs: pause, deliver its result, resume. */
    static void result(ActivityController<?> c, IntentForResult request, int code, Intent data) {
        c.pause().stop();
        shadowOf(c.get()).receiveResult(request.intent, code, data);
        c.restart().resume();
    }

    static String posted(List<JsonObject> posted, int index, String field) {
        return posted.get(index).get(field).getAsString();
    }

    @Test
    public void listShowsUnsentExpensesAndOpensOrStartsOne() throws Exception {
        put(expense(false, 1, "2"));
        put(expense(false, 2, "1"));
        put(expense(false, 4, "1"));
        put(expense(false, 0, "1"));
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        PocketTestSupport.waitFor(() -> rows.getAdapter().getCount() == 3);
        rows.performItemClick(null, 1, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
        rows.performItemClick(null, 0, 0);
        Expense opened = shadowOf(list).getNextStartedActivity().getParcelableExtra("expense");
        assertEquals("Meals", opened.type.description);
        shadowOf(list).clickMenuItem(2);
        Expense travel = shadowOf(list).getNextStartedActivity().getParcelableExtra("expense");
        assertTrue(travel.travel && Math.abs(travel.date.getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void expenseWithReceiptIsSentAndBannerShows() throws Exception {
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        shadowOf(list).clickMenuItem(1);
        ActivityController<BookExpensesActivity> c = book(shadowOf(list).getNextStartedActivity());
        BookExpensesActivity book = c.get();
        book.findViewById(R.id.type).findViewById(R.id.value).performClick();
        idle();
        ListView types = ((ExpenseTypesFragment) book.getSupportFragmentManager()
                .findFragmentById(R.id.single_fragment)).getListView();
        PocketTestSupport.waitFor(() -> types.getAdapter().getCount() == 4);
        types.performItemClick(null, 1, 0);
        idle();
        assertEquals("Parking", ((LabelValueTextView) book.findViewById(R.id.type)).getText().toString());
        amount(book, "12,5");
        book.findViewById(R.id.add_receipt).performClick();
        IntentForResult pick = shadowOf(book).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picture = png(new File(book.getCacheDir(), "gallery.png"), 40, 30);
        result(c, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(View.VISIBLE, book.findViewById(R.id.receipt).getVisibility());
        int before = StubService.getPosted("anouk", "expenses").size();
        shadowOf(book).clickMenuItem(1);
        assertTrue(book.isFinishing());
        PocketTestSupport.sync(mAccount, Type.EXPENSE);
        List<JsonObject> posted = StubService.getPosted("anouk", "expenses");
        assertEquals(before + 1, posted.size());
        assertEquals("1", posted(posted, before, "expense_type_id"));
        assertEquals("12.5", posted(posted, before, "quantity"));
        assertEquals("image/png", posted.get(before).getAsJsonObject("receipt").get("content_type").getAsString());
        TextView banner = (TextView) list.findViewById(R.id.notification_title);
        assertEquals(list.getString(R.string.expense_sent), banner.getText().toString());
    }

    @Test
    public void receiptPreviewShowsPictureWithoutActionBar() throws Exception {
        Expense e = expense(false, 1, "1");
        e.receiptUri = Uri.fromFile(png(new File(PocketTestSupport.context().getCacheDir(), "r.png"), 1280, 960)).toString();
        BookExpensesActivity book = book(intent(e)).get();
        book.findViewById(R.id.receipt).performClick();
        idle();
        ImageView preview = (ImageView) ((android.view.ViewGroup) book.getSupportFragmentManager().findFragmentById(R.id.single_fragment).getView()).getChildAt(0);
        assertEquals(640, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        assertFalse(book.getSupportActionBar().isShowing());
        book.onBackPressed();
        idle();
        assertTrue(book.getSupportActionBar().isShowing());
        assertFalse(book.isFinishing());
    }

    @Test
    public void travelExpenseGetsDistanceBetweenTwoPlaces() throws Exception {
        ActivityController<BookExpensesActivity> c = book(intent(expense(true, 0, null)));
        BookExpensesActivity book = c.get();
        amount(book, "");
        book.findViewById(R.id.calculate_distance).performClick();
        IntentForResult request = shadowOf(book).getNextStartedActivityForResult();
        CalculateDistanceActivity calc = Robolectric.buildActivity(CalculateDistanceActivity.class, request.intent).setup().get();
        ((LabelValueEditText) calc.findViewById(R.id.from)).getEditText().setText("Utrecht Centraal");
        ((LabelValueEditText) calc.findViewById(R.id.to)).getEditText().setText("amsterdam");
        calc.findViewById(R.id.calculate).performClick();
        View use = calc.findViewById(R.id.use_distance);
        PocketTestSupport.waitFor(use::isEnabled);
        assertEquals("35.2 km", ((TextView) calc.findViewById(R.id.distance)).getText().toString());
        use.performClick();
        assertTrue(calc.isFinishing());
        result(c, request, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        assertEquals("35.20", ((LabelValueEditText) book.findViewById(R.id.amount)).getEditText().getText().toString());
        int before = StubService.getPosted("anouk", "expenses").size();
        shadowOf(book).clickMenuItem(1);
        PocketTestSupport.sync(mAccount, Type.EXPENSE);
        List<JsonObject> posted = StubService.getPosted("anouk", "expenses");
        assertEquals("3", posted(posted, before, "expense_type_id"));
        assertEquals("35.2", posted(posted, before, "quantity"));
    }

    @Test
    public void captureTileTakesPictureIntoNewExpense() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(PocketTestSupport.context().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.capture_coupon).performClick();
        Intent capture = shadowOf(dashboard).getNextStartedActivity();
        Intent again = new Intent(capture);
        ActivityController<BookExpensesActivity> c = book(capture);
        IntentForResult request = shadowOf(c.get()).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png(new File(output.getPath()), 400, 300);
        result(c, request, Activity.RESULT_OK, null);
        assertEquals(output.toString(), c.get().getExpense().receiptUri);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.receipt).getVisibility());

        ActivityController<BookExpensesActivity> cancelled = book(again);
        result(cancelled, shadowOf(cancelled.get()).getNextStartedActivityForResult(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.get().isFinishing());
    }

    @Test
    public void missingAmountOrTypeGivesItsMessage() throws Exception {
        String[] expected = { "validate_generic", "validate_expense_type", "validate_amount", "validate_amount_km" };
        Expense[] expenses = { expense(false, 0, null), expense(false, 0, null), expense(false, 0, "1"), expense(true, 0, null) };
        String[] amounts = { "", "3", "", "" };
        for (int i = 0; i < expenses.length; i++) {
            BookExpensesActivity book = book(intent(expenses[i])).get();
            amount(book, amounts[i]);
            shadowOf(book).clickMenuItem(1);
            idle();
            String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            int id = book.getResources().getIdentifier(expected[i], "string", book.getPackageName());
            assertEquals(book.getString(id), message);
            assertFalse(book.isFinishing());
        }
    }

    @Test
    public void draftLeftByBackShowsInListAndDashboardBadge() throws Exception {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView badge = (TextView) dashboard.findViewById(R.id.expenses).findViewById(R.id.badge);
        BookExpensesActivity book = book(intent(expense(false, 0, null))).get();
        amount(book, "7");
        book.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(book.isFinishing());
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        PocketTestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
        PocketTestSupport.waitFor(() -> "1".equals(badge.getText().toString()) && badge.isShown());
        Expense failed = put(expense(false, 4, "1"));
        PocketTestSupport.waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_alert);
        CupboardFactory.cupboard().withContext(dashboard).delete(EXPENSES, failed);
        PocketTestSupport.waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_inset);
    }
}
