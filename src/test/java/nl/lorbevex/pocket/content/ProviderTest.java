package nl.lorbevex.pocket.content;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.model.TimesheetSummary;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final ContentResolver mResolver = PocketTestSupport.context().getContentResolver();

    private static Uri uri(Class<?> clz) {
        return PocketContentProvider.getBaseUri(clz);
    }

    private <T> int count(Class<T> clz) {
        return cupboard().withContext(PocketTestSupport.context()).query(uri(clz), clz).list().size();
    }

    private static Activity activity(String id) {
        Activity a = new Activity();
        a.id = id;
        return a;
    }

    @Test
    public void batchIsOneTransactionWithOneNotification() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        cupboard().withOperations(ops).put(uri(Activity.class), activity("a"));
        cupboard().withOperations(ops).put(uri(Activity.class), activity("b"));
        mResolver.applyBatch(PocketContentProvider.AUTHORITY, ops);
        assertEquals(1, shadowOf(mResolver).getNotifiedUris().size());
        assertEquals(2, count(Activity.class));

        ops.add(ContentProviderOperation.newAssertQuery(uri(Activity.class)).withExpectedCount(9).build());
        try {
            mResolver.applyBatch(PocketContentProvider.AUTHORITY, ops);
            fail();
        } catch (OperationApplicationException expected) {
            assertEquals(2, count(Activity.class));
            assertEquals(1, shadowOf(mResolver).getNotifiedUris().size());
        }
    }

    @Test
    public void repeatedContactIdReturnsExistingRowAndMetaDbWipesAll() {
        Contact first = new Contact();
        first.id = "c-1";
        first.name = "First";
        Contact again = new Contact();
        again.id = "c-1";
        again.name = "Again";
        Uri uri = cupboard().withContext(PocketTestSupport.context()).put(uri(Contact.class), first);
        assertEquals(uri, cupboard().withContext(PocketTestSupport.context()).put(uri(Contact.class), again));
        assertEquals("First", cupboard().withContext(PocketTestSupport.context()).get(uri, Contact.class).name);

        cupboard().withContext(PocketTestSupport.context()).put(uri(Activity.class), activity("a"));
        cupboard().withContext(PocketTestSupport.context()).put(uri(Self.class), new Self());
        assertEquals(1, mResolver.delete(PocketContentProvider.META_DB_URI, null, null));
        assertEquals(0, count(Contact.class) + count(Activity.class) + count(Self.class));
    }

    @Test
    public void summarySumsSentTimesheetsOfSevenDays() {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.JUNE, 3);
        put(day, 10, 8, 2f);
        put(day, 15, 9, 1.5f);
        put(day, 12, 2, 5f);
        day.add(Calendar.DAY_OF_MONTH, 1);
        put(day, 0, 8, 3f);
        day.add(Calendar.DAY_OF_MONTH, 6);
        put(day, 0, 8, 4f);

        day.add(Calendar.DAY_OF_MONTH, -7);
        day.set(Calendar.HOUR_OF_DAY, 13);
        Cursor cursor = mResolver.query(PocketContentProvider.getTimesheetSummaryUri(day.getTime()), null, null, null, null);
        List<TimesheetSummary> sums = cupboard().withCursor(cursor).list(TimesheetSummary.class);
        cursor.close();
        assertEquals(7, sums.size());
        float[] expected = {3.5f, 3f, 0, 0, 0, 0, 0};
        day.set(Calendar.HOUR_OF_DAY, 0);
        for (int i = 0; i < 7; i++) {
            assertEquals(i + 1L, (long) sums.get(i)._id);
            assertEquals(day.getTime(), sums.get(i).date);
            assertEquals(expected[i], sums.get(i).quantity, 0.001f);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void put(Calendar day, int hour, int syncFlags, float quantity) {
        Calendar at = (Calendar) day.clone();
        at.set(Calendar.HOUR_OF_DAY, hour);
        Timesheet t = new Timesheet();
        t.date = at.getTime();
        t.syncFlags = syncFlags;
        t.quantity = quantity;
        cupboard().withContext(PocketTestSupport.context()).put(uri(Timesheet.class), t);
    }
}
