package nl.lorbevex.pocket.content;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.stub.StubService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final List<Type> mStarted = new ArrayList<Type>();
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
        mContext = PocketTestSupport.context();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStarted.add(Type.valueOf(intent.getStringExtra(PocketSyncAdapter.EXTRA_TYPE)));
            }
        }, new IntentFilter(PocketSyncAdapter.ACTION_SYNC_STARTED));
    }

    private int count(Class<?> clz) {
        return cupboard().withContext(mContext).query(PocketContentProvider.getBaseUri(clz), clz).list().size();
    }

    private static String banner(DashboardActivity a) {
        TextView title = (TextView) a.findViewById(R.id.notification_title);
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void hostSyncThroughServiceBinderRunsDefaultTypes() throws Exception {
        Account account = PocketTestSupport.signIn();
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
        PocketTestSupport.waitFor(() -> finished[0] != null);

        assertEquals(0, finished[0].stats.numIoExceptions);
        assertEquals(Arrays.asList(Type.ACTIVITIES, Type.EXPENSE_TYPES, Type.ILLNESS_REASONS, Type.LEAVE_REASONS,
                Type.LEAVE_TYPES, Type.CONFIG, Type.USER, Type.ILLNESS_STATUS, Type.TIMESHEET_SUBMIT,
                Type.LEAVE_SUBMIT, Type.EXPENSE), mStarted);
        assertEquals("101", cupboard().withContext(mContext).get(PocketContentProvider.getBaseUri(Self.class), Self.class).id);
        assertEquals(4, count(Activity.class));
    }

    @Test
    public void explicitTypesRunInOrderAndPeriodicOnesWaitUntilCleared() throws Exception {
        Account account = PocketTestSupport.signIn();
        Activity stray = new Activity();
        stray.id = "stray";
        cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(Activity.class), stray);

        PocketTestSupport.sync(account, Type.USER, Type.ACTIVITIES, Type.USER, Type.WKPOULEPREDICTION_SUBMIT);
        assertEquals(Arrays.asList(Type.USER, Type.ACTIVITIES), mStarted);
        assertEquals(4, count(Activity.class));
        assertEquals(0, cupboard().withContext(mContext).query(PocketContentProvider.getBaseUri(Activity.class),
                Activity.class).withSelection("id = ?", "stray").list().size());

        mStarted.clear();
        PocketTestSupport.sync(account, Type.ACTIVITIES, Type.CONFIG);
        assertEquals(Arrays.asList(Type.CONFIG), mStarted);

        mStarted.clear();
        Bundle initial = PocketSyncAdapter.createSyncTypesBundle(Type.ACTIVITIES);
        initial.putBoolean(PocketSyncAdapter.EXTRA_INITIAL_SYNC, true);
        new PocketSyncAdapter(mContext).onPerformSync(account, initial, PocketContentProvider.AUTHORITY,
                mContext.getContentResolver().acquireContentProviderClient(PocketContentProvider.AUTHORITY), new SyncResult());
        PocketTestSupport.waitFor(() -> mStarted.size() == 1);
        assertEquals(Type.ACTIVITIES, mStarted.get(0));
    }

    @Test
    public void submittedTimesheetShowsSentBanner() throws Exception {
        Account account = PocketTestSupport.signInAndSetUp();
        Timesheet timesheet = new Timesheet();
        timesheet.date = new Date();
        timesheet.quantity = 1.5f;
        timesheet.activity = cupboard().withContext(mContext).get(PocketContentProvider.getBaseUri(Activity.class), Activity.class);
        timesheet.syncFlags = 2;
        cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(Timesheet.class), timesheet);
        int posted = StubService.getPosted(PocketTestSupport.USER, "timesheets").size();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        PocketTestSupport.sync(account, Type.TIMESHEET_SUBMIT);
        assertEquals(posted + 1, StubService.getPosted(PocketTestSupport.USER, "timesheets").size());
        assertEquals(0, count(Timesheet.class));
        assertEquals(dashboard.getString(R.string.timesheet_sent), banner(dashboard));
    }

    @Test
    public void failureBannerOnlyWhenNothingIsPending() throws Exception {
        PocketTestSupport.signInAndSetUp();
        Timesheet pending = new Timesheet();
        pending.syncFlags = 2;
        Uri uri = cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(Timesheet.class), pending);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent failed = new Intent(PocketSyncAdapter.ACTION_SYNC_COMPLETED)
                .putExtra(PocketSyncAdapter.EXTRA_TYPE, Type.TIMESHEET_SUBMIT.name())
                .putExtra(PocketSyncAdapter.EXTRA_FAILED, true);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(banner(dashboard));
        mContext.getContentResolver().delete(uri, null, null);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(failed);
        PocketTestSupport.waitFor(() -> banner(dashboard) != null);
        assertEquals(dashboard.getString(R.string.timesheet_error_title), banner(dashboard));
    }
}
