package nl.lorbevex.pocket.expenses;

import static nl.lorbevex.pocket.expenses.ExpensesJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.util.LocationUtil;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class ExpenseRulesTest {

    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        mAccount = PocketTestSupport.signInAndSetUp();
    }

    static int flags(Expense e) {
        return CupboardFactory.cupboard().withContext(PocketTestSupport.context()).get(EXPENSES, e).syncFlags;
    }

    @Test
    public void syncMarksRejectedAndUntypedFailedAndKeepsReceiptsWhileAnyRemain() throws Exception {
        Context context = PocketTestSupport.context();
        File old = png(new File(BookExpensesActivity.getExternalReceiptsDir(context), "old"), 4, 4);
        ExpenseType unknown = new ExpenseType();
        unknown.id = "99";
        CupboardFactory.cupboard().withContext(context).put(PocketContentProvider.getBaseUri(ExpenseType.class), unknown);
        Expense rejected = expense(false, 2, "99");
        Expense untyped = put(expense(false, 2, null));
        put(rejected);
        ExpensesActivity list = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
        int before = StubService.getPosted("anouk", "expenses").size();
        assertTrue(PocketTestSupport.sync(mAccount, Type.EXPENSE).stats.numIoExceptions > 0);
        assertEquals(4, flags(rejected));
        assertEquals(4, flags(untyped));
        assertEquals(before, StubService.getPosted("anouk", "expenses").size());
        assertTrue(old.exists());
        assertEquals(list.getString(R.string.expense_error_title),
                ((TextView) list.findViewById(R.id.notification_title)).getText().toString());

        CupboardFactory.cupboard().withContext(context).delete(EXPENSES, null);
        put(expense(false, 2, "2"));
        assertEquals(0, PocketTestSupport.sync(mAccount, Type.EXPENSE).stats.numIoExceptions);
        assertEquals(before + 1, StubService.getPosted("anouk", "expenses").size());
        assertFalse(old.exists());
    }

    @Test
    public void draftPromptOnlyForRealChangesAndDiscardDeletes() throws Exception {
        Expense draft = put(expense(false, 1, "2"));
        BookExpensesActivity unchanged = book(intent(draft)).get();
        unchanged.findViewById(R.id.type).findViewById(R.id.value).performClick();
        idle();
        ListView types = ((ExpenseTypesFragment) unchanged.getSupportFragmentManager()
                .findFragmentById(R.id.single_fragment)).getListView();
        PocketTestSupport.waitFor(() -> types.getAdapter().getCount() == 4);
        types.performItemClick(null, 0, 0);
        idle();
        unchanged.onBackPressed();
        idle();
        assertTrue(unchanged.isFinishing());

        BookExpensesActivity edited = book(intent(draft)).get();
        ((LabelValueEditText) edited.findViewById(R.id.comment)).getEditText().setText("taxi");
        edited.onBackPressed();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(edited.isFinishing());
        assertEquals(null, CupboardFactory.cupboard().withContext(edited).get(EXPENSES, draft).comment);

        BookExpensesActivity discarded = book(intent(draft)).get();
        shadowOf(discarded).clickMenuItem(2);
        assertTrue(discarded.isFinishing());
        assertEquals(null, CupboardFactory.cupboard().withContext(discarded).get(EXPENSES, draft));
    }

    @Test
    public void removingReceiptDeletesOnlyThePictureTheAppTook() throws Exception {
        Context context = PocketTestSupport.context();
        File own = png(new File(BookExpensesActivity.getExternalReceiptsDir(context), "1"), 40, 30);
        File gallery = png(new File(context.getCacheDir(), "g.png"), 40, 30);
        for (File file : new File[] { own, gallery }) {
            Expense e = expense(false, 0, "1");
            e.receiptUri = Uri.fromFile(file).toString();
            BookExpensesActivity book = book(intent(e)).get();
            book.findViewById(R.id.remove_receipt).performClick();
            assertTrue(book.findViewById(R.id.add_receipt).isShown());
            assertEquals(file == gallery, file.exists());
        }
    }

    @Test
    public void distanceFromCurrentPositionOrErrorForUnknownPlace() throws Exception {
        LocationManager manager = (LocationManager) PocketTestSupport.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = location(System.currentTimeMillis(), 10, LocationManager.GPS_PROVIDER);
        here.setLatitude(52.0894);
        here.setLongitude(5.1101);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CalculateDistanceActivity calc = Robolectric.buildActivity(CalculateDistanceActivity.class).setup().get();
        TextView distance = (TextView) calc.findViewById(R.id.distance);
        String[] places = { "Amsterdam", "Atlantis" };
        String[] shown = { "35.2 km", calc.getString(R.string.distance_error) };
        calc.findViewById(R.id.current_location).performClick();
        assertFalse(((LabelValueEditText) calc.findViewById(R.id.from)).getEditText().isEnabled());
        for (int i = 0; i < places.length; i++) {
            ((LabelValueEditText) calc.findViewById(R.id.to)).getEditText().setText(places[i]);
            calc.findViewById(R.id.calculate).performClick();
            final String expected = shown[i];
            PocketTestSupport.waitFor(() -> expected.equals(distance.getText().toString()));
            assertEquals(i == 0, calc.findViewById(R.id.use_distance).isEnabled());
        }
    }

    static Location location(long time, float accuracy, String provider) {
        Location l = new Location(provider);
        l.setTime(time);
        l.setAccuracy(accuracy);
        return l;
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        long t = 1000000;
        Location best = location(t, 50, "gps");
        assertTrue(LocationUtil.isBetterLocation(best, null));
        assertTrue(LocationUtil.isBetterLocation(location(t + 120001, 900, "net"), best));
        assertFalse(LocationUtil.isBetterLocation(location(t - 120001, 1, "gps"), best));
        assertFalse(LocationUtil.isBetterLocation(location(t + 120000, 60, "net"), best));
        assertTrue(LocationUtil.isBetterLocation(location(t - 60000, 49, "net"), best));
        assertTrue(LocationUtil.isBetterLocation(location(t + 1, 50, "net"), best));
        assertTrue(LocationUtil.isBetterLocation(location(t + 1, 250, "gps"), best));
        assertFalse(LocationUtil.isBetterLocation(location(t + 1, 251, "gps"), best));
        assertFalse(LocationUtil.isBetterLocation(location(t - 1, 49.4f, "gps"), best));
        assertTrue(LocationUtil.isBetterLocation(location(t + 1, 150, null), location(t, 50, null)));
    }
}
