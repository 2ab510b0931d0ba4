/*
 * Runs the app's sync on the framework's sync thread by handing each request to a
 * PocketSyncHelper. The data types come from the request extras, or from a default list when the
 * extras name none. The helper reports the start, end or error of each type to a listener here,
 * which turns them into broadcasts carrying the type name, a failed flag and an entry count.
 * createSyncTypesBundle writes the type list in the numbered-key form that onPerformSync reads
 * back.
 */
package nl.lorbevex.pocket.content;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps a {@see PocketSyncHelper} and hooks it up to the Android framework.
 * The actual synchronization is done in the helper, this class simply passes calls on,
 * and broadcasts certain events to the local broadcast manager, so it can listen to 
 * the status of individual synchronization elements.
 */
public class PocketSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String ACTION_SYNC_STARTED = "nl.lorbevex.pocket.ACTION_SYNC_STARTED";
    public static final String ACTION_SYNC_COMPLETED = "nl.lorbevex.pocket.ACTION_SYNC_COMPLETED";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_FAILED = "failed";
    public static final String EXTRA_NUM_ENTRIES = "entries";
    public static final String EXTRA_INITIAL_SYNC = "initial";
    
    private static final String EXTRA_SYNC_TYPES = "types";

    private static final String TAG = "PocketSyncAdapter";
    private final PocketSyncHelper mSyncHelper;
    /**
     * Used whenever a request names no types, including requests whose extras hold only other
     * keys.
     */
    private static PocketSyncHelper.Type[] DEFAULT_SYNC_TYPES = {
                                                                   PocketSyncHelper.Type.ACTIVITIES,
                                                                   PocketSyncHelper.Type.EXPENSE_TYPES,
                                                                   PocketSyncHelper.Type.ILLNESS_REASONS,
                                                                   PocketSyncHelper.Type.LEAVE_REASONS,
                                                                   PocketSyncHelper.Type.LEAVE_TYPES,
                                                                   PocketSyncHelper.Type.CONFIG,
                                                                   PocketSyncHelper.Type.USER,
                                                                   PocketSyncHelper.Type.ILLNESS_STATUS,
                                                                   PocketSyncHelper.Type.TIMESHEET_SUBMIT,
                                                                   PocketSyncHelper.Type.LEAVE_SUBMIT,
                                                                   PocketSyncHelper.Type.EXPENSE };

    public PocketSyncAdapter(Context context) {
        // false: the adapter does not auto-initialize accounts.
        super(context, false);
        mSyncHelper = new PocketSyncHelper(context);
        // mSyncListener is a field initializer, so it is already set when the constructor body
        // runs.
        mSyncHelper.setOnSyncProgressListener(mSyncListener);
    }
    
    private final PocketSyncHelper.SyncProgressListener mSyncListener = new PocketSyncHelper.SyncProgressListener() {
        
        @Override
        public void onSyncError(PocketSyncHelper.Type type, Throwable error) {
            // RESULT_ERROR marks failure; broadcastSyncEnd turns it into EXTRA_FAILED with 0 entries.
            broadcastSyncEnd(type, PocketSyncHelper.RESULT_ERROR);
        }
        
        @Override
        public void onEndSync(PocketSyncHelper.Type type, int entries) {
            broadcastSyncEnd(type, entries);
        }
        
        @Override
        public void onBeginSync(PocketSyncHelper.Type type) {
            broadcastSyncStart(type);
        }
    };

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            SyncResult syncResult) {

        // An initial sync clears the helper's stored preferences before any type is synchronized.
        if (extras != null && extras.getBoolean(EXTRA_INITIAL_SYNC)) {
            mSyncHelper.clearPreferences();
        }

        if (extras == null || extras.isEmpty()) {
            mSyncHelper.synchronize(account, provider, syncResult, DEFAULT_SYNC_TYPES);
        } else {
            // Types are read from keys types0, types1 and so on as enum ordinals, stopping at the
            // first missing key. Example: a bundle from createSyncTypesBundle(CONFIG, USER) yields
            // those two types, while a bundle holding only EXTRA_INITIAL_SYNC yields none and
            // falls back to the defaults.
            PocketSyncHelper.Type[] types = PocketSyncHelper.Type.values();
            List<PocketSyncHelper.Type> list = new ArrayList<PocketSyncHelper.Type>(types.length);
            for (int i = 0; i < types.length; i++) {
                // The loop reads at most as many keys as there are types.
                int ord = extras.getInt(EXTRA_SYNC_TYPES + i, -1);
                if (ord == -1) {
                    break;
                }
                list.add(types[ord]);
            }
            if (list.isEmpty()) {
                mSyncHelper.synchronize(account, provider, syncResult, DEFAULT_SYNC_TYPES);

            } else {
                mSyncHelper.synchronize(account, provider, syncResult, list);
            }
        }

    }

    protected void broadcastSyncStart(PocketSyncHelper.Type type) {
        // Start events go only to local receivers, with no fallback.
        final Intent intent = new Intent(ACTION_SYNC_STARTED);
        intent.putExtra(EXTRA_TYPE, type.name());
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(
                intent);
    }

    /**
     * Any negative count is reported as failed with 0 entries; a count of 0 or more is passed
     * through with failed set to false.
     */
    protected void broadcastSyncEnd(PocketSyncHelper.Type type, int entries) {
        final Intent intent = new Intent(ACTION_SYNC_COMPLETED);
        intent.putExtra(EXTRA_TYPE, type.name());
        intent.putExtra(EXTRA_FAILED, entries < 0);
        intent.putExtra(EXTRA_NUM_ENTRIES, entries >= 0 ? entries : 0);
        
        // Broadcast through the local broadcast manager first. If no local receiver
        // handled it, fall back to a broadcast restricted to our own package.
        if (!LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent)) {

            // Only worth broadcasting if entries were synchronized.
            if (entries > 0) {
                // Limiting the intent to this package keeps the fallback broadcast within the app.
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
            }
        }
    }

    public static Bundle createSyncTypesBundle(PocketSyncHelper.Type... types) {
        // No types gives an empty bundle, which onPerformSync treats as a default sync.
        if (types.length == 0) {
            return new Bundle();
        } else {
            Bundle bundle = new Bundle();
            for (int i = 0; i < types.length; i++) {
                // Ordinals follow the enum's declaration order, so reordering Type changes which
                // types a stored bundle selects.
                bundle.putInt(EXTRA_SYNC_TYPES + i, types[i].ordinal());
            }
            return bundle;
        }
    }

}
