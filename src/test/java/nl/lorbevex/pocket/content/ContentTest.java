/*
 * Tests of the content layer: the provider's batches, duplicates and wipe, the sync adapter run
 * through its binder or by explicit types, the sync broadcasts that feed the dashboard banner, and
 * the HTTP client's retries and headers. setUp starts the stub service and records, in order, the
 * type of every sync-started broadcast. Tests compare that record with the exact list of types
 * they expect to run. Rows are read and written through cupboard at each entity's base URI.
 */
package nl.lorbevex.pocket.content;

import static java.util.Arrays.asList;
import static nl.lorbevex.pocket.PocketTestSupport.*;
import static nl.lorbevex.pocket.content.PocketContentProvider.getBaseUri;
import static nl.lorbevex.pocket.content.PocketSyncHelper.Type.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.*;
import android.net.*;
import android.os.*;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBinder;

import java.net.*;
import java.util.*;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.*;
import nl.lorbevex.pocket.net.*;
import nl.lorbevex.pocket.stub.StubService;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Filled only by the receiver registered in setUp; tests clear it themselves between sync
     * runs.
     */
    private final List<Type> mStarted = new ArrayList<Type>();
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        startService();
        mResolver = context().getContentResolver();
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // The broadcast carries the type as its enum name, so valueOf rebuilds it; an
                // unknown name would throw inside the receiver.
                mStarted.add(Type.valueOf(intent.getStringExtra(PocketSyncAdapter.EXTRA_TYPE)));
            }
        }, new IntentFilter(PocketSyncAdapter.ACTION_SYNC_STARTED));
    }

    private static <T> List<T> rows(Class<T> clz) {
        return cupboard().withContext(context()).query(getBaseUri(clz), clz).list();
    }

    private static Uri put(Object entity) {
        return cupboard().withContext(context()).put(getBaseUri(entity.getClass()), entity);
    }

    /**
     * Returns null while no notification banner is inflated, which tests read as "no banner".
     */
    private static String banner(DashboardActivity a) {
        TextView title = (TextView) a.findViewById(R.id.notification_title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void hostSyncThroughServiceBinderRunsDefaultTypes() throws Exception {
        Account account = signIn();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(PocketSyncService.class)
                .create().get().onBind(new Intent("android.content.SyncAdapter")));
        final SyncResult[] finished = new SyncResult[1];
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = result;
            }
        }, PocketContentProvider.AUTHORITY, account, extras);
        waitFor(() -> finished[0] != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, finished[0].stats.numIoExceptions);
        // With no explicit types, a manual sync runs these types in exactly this order, with no
        // I/O errors, and stores the signed-in user's Self row.
        assertEquals(asList(ACTIVITIES, EXPENSE_TYPES, ILLNESS_REASONS, LEAVE_REASONS, LEAVE_TYPES, CONFIG, Type.USER,
                ILLNESS_STATUS, TIMESHEET_SUBMIT, LEAVE_SUBMIT, EXPENSE), mStarted);
        assertEquals("101", rows(Self.class).get(0).id);
    }

    @Test
    public void explicitTypesRunInOrderAndPeriodicOnesWaitUntilCleared() throws Exception {
        Account account = signIn();
        put(new Activity());
        sync(account, Type.USER, ACTIVITIES, Type.USER, WKPOULEPREDICTION_SUBMIT);
        assertEquals(asList(Type.USER, ACTIVITIES), mStarted);
        assertEquals(4, rows(Activity.class).size());
        mStarted.clear();
        // Soon after, ACTIVITIES is skipped while CONFIG runs; once clearPreferences wipes the
        // helper's record, ACTIVITIES runs again.
        sync(account, ACTIVITIES, CONFIG);
        assertEquals(asList(CONFIG), mStarted);
        new PocketSyncHelper(context()).clearPreferences();
        sync(account, ACTIVITIES);
        assertEquals(asList(CONFIG, ACTIVITIES), mStarted);
    }

    @Test
    public void submittedTimesheetShowsSentBannerAndFailureOnlyWhenNothingPending() throws Exception {
        Account account = signInAndSetUp();
        Timesheet timesheet = new Timesheet();
        timesheet.date = new Date();
        timesheet.quantity = 1.5f;
        timesheet.activity = rows(Activity.class).get(0);
        timesheet.syncFlags = 2;
        put(timesheet);
        int posted = StubService.getPosted(PocketTestSupport.USER, "timesheets").size();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        sync(account, TIMESHEET_SUBMIT);
        assertEquals(posted + 1, StubService.getPosted(PocketTestSupport.USER, "timesheets").size());
        assertEquals(0, rows(Timesheet.class).size());
        assertEquals(dashboard.getString(R.string.timesheet_sent), banner(dashboard));

        // The failure broadcast shows no banner while a pending timesheet remains. The same
        // broadcast shows the error title once that row is deleted.
        Uri pending = put(timesheet);
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent failed = new Intent(PocketSyncAdapter.ACTION_SYNC_COMPLETED)
                .putExtra(PocketSyncAdapter.EXTRA_TYPE, TIMESHEET_SUBMIT.name()).putExtra(PocketSyncAdapter.EXTRA_FAILED, true);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(dashboard));
        mResolver.delete(pending, null, null);
        LocalBroadcastManager.getInstance(context()).sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dashboard.getString(R.string.timesheet_error_title), banner(dashboard));
    }

    @Test
    public void batchIsOneTransactionWithOneNotification() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        cupboard().withOperations(ops).put(getBaseUri(Activity.class), new Activity());
        cupboard().withOperations(ops).put(getBaseUri(Activity.class), new Activity());
        mResolver.applyBatch(PocketContentProvider.AUTHORITY, ops);
        assertEquals(1, shadowOf(mResolver).getNotifiedUris().size());
        // a failing operation rolls the whole batch back
        ops.add(ContentProviderOperation.newAssertQuery(getBaseUri(Activity.class)).withExpectedCount(9).build());
        try {
            mResolver.applyBatch(PocketContentProvider.AUTHORITY, ops);
            fail();
        } catch (OperationApplicationException expected) {
            assertEquals(2, rows(Activity.class).size());
            assertEquals(1, shadowOf(mResolver).getNotifiedUris().size());
        }
    }

    @Test
    public void repeatedContactIdReturnsExistingRowAndMetaDbWipesAll() {
        Contact first = new Contact();
        first.id = "c-1";
        first.name = "First";
        Uri uri = put(first);
        first.name = "Again";
        assertEquals(uri, put(first));
        assertEquals("First", rows(Contact.class).get(0).name);
        put(new Activity());
        put(new Self());
        assertEquals(1, mResolver.delete(PocketContentProvider.META_DB_URI, null, null));
        assertEquals(0, rows(Contact.class).size() + rows(Activity.class).size() + rows(Self.class).size());
    }

    @Test
    public void leaveBalanceAddsHalfDaysBeforeDroppingTheFraction() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // pieter has 26.5 and 3.5 days left.
        assertEquals(30, new PocketServiceClient("k-pieter-3307", null, cm).getLeaveBalance().balance);
    }

    @Test
    public void getRetriesOn500PostDoesNotAndHeadersCarryKeyAndToken() throws Exception {
        final List<String> calls = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("KEY") + " "
                    + exchange.getRequestHeaders().getFirst("TOKEN"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/x");
        assertEquals(500, new PocketServiceClient("k", "t", cm).execute(new HttpGet(uri)).getResponseCode());
        assertEquals(Collections.nCopies(5, "GET k t"), calls);
        new PocketServiceClient("k", null, cm).execute(new HttpPost(uri, "text/plain", ""));
        assertEquals(asList("POST k null"), calls.subList(5, calls.size()));
        server.stop(0);
    }
}
