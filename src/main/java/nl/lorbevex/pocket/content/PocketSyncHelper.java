package nl.lorbevex.pocket.content;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.lorbevex.pocket.expenses.BookExpensesActivity;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.model.IllnessReason;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveBalance;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.model.WkPoulePrediction;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.util.Dates;
import nl.qbusict.cupboard.QueryResultIterable;

/**
 * Helper class for synchronization with the Pocket content provider.
 */
public class PocketSyncHelper {
    /** Tag for logging */
    private static final String TAG = "PocketSyncHelper";

    /** Result when an operation fails. */
    public static final int RESULT_ERROR = -1;

    /**
     * The minimal amount of time in millis. before some types of information are synchronized with
     * the Pocket web service.
     */
    private static final long RESYNC_THRESHOLD = DateUtils.WEEK_IN_MILLIS * 2;

    /** Synchronization preferences */
    private final SharedPreferences mSyncPreferences;
    /** Preferences name */
    public static final String SYNC_PREFERENCES_NAME = "sync";
    /** Sync key for activities */
    private static final String KEY_SYNC_ACTIVITIES = "sync_activities";
    /** Sync key for leave types */
    private static final String KEY_SYNC_LEAVE_TYPES = "sync_leave_types";
    /** Sync key for leave reasons */
    private static final String KEY_SYNC_LEAVE_REASONS = "sync_leave_reasons";
    /** Sync key for expense types */
    private static final String KEY_SYNC_EXPENSE_TYPES = "sync_expense_types";
    /** Sync key for illness reasons */
    private static final String KEY_SYNC_ILLNESS_REASONS = "sync_illness_reasons";

    /** The context */
    private final Context mContext;
    /** Map of operations that are supported */
    private final Map<Type, SyncOperation> mOperationsMap = new LinkedHashMap<Type, SyncOperation>();
    /** Optional listener callback for synchronization events */
    private SyncProgressListener mListener;
    /** Flag for whether the synchronization has been cancelled */
    private volatile boolean mCancelled;

    /**
     * The different types of synchronization operations are defined here. This enum is used to
     * filter out some operations and to be able to call user callbacks.
     */
    public static enum Type {
        /**
         * Declaration order here does not decide execution order; the registration order in the
         * constructor does. A type with no registered operation maps to null and is skipped by the
         * loop.
         */
        ACTIVITIES, LEAVE_TYPES, LEAVE_REASONS, EXPENSE_TYPES, ILLNESS_REASONS,
        USER, TIMESHEET_SUBMIT, TIMESHEETS, EXPENSE, CONFIG, LEAVE_SUBMIT, LEAVES,
        ILLNESS_STATUS, LEAVE_BALANCE, WKPOULE, WKPOULEPREDICTION_SUBMIT
    }

    /**
     * Receives progress callbacks for each synchronization type. All callbacks arrive on the
     * synchronizing worker thread, not on the main thread.
     */
    public static interface SyncProgressListener {
        /**
         * Callback to notify that synchronization for the given {@code type} is about to begin.
         * This method is called from within the worker thread performing the synchronization.
         *
         * @param type the type of synchronization
         */
        void onBeginSync(final Type type);

        /**
         * Callback to notify that synchronization for the given {@code type} has finished.
         * This method is called from within the worker thread performing the synchronization.
         *
         * @param type the type that was synchronized
         * @param result the number if updates processed, or {@link #RESULT_ERROR}
         */
        void onEndSync(final Type type, final int result);

        /**
         * Callback for when an error has occurred during synchronization.
         * This method is called from within the worker thread performing the synchronization.
         *
         * @param type the type that was being synchronized when the error happened
         * @param e the exception
         */
        void onSyncError(final Type type, final Throwable e);
    }

    /**
     * The synchronization operations.
     * Every operation can define their own behavior by overriding {@link #synchronize(PocketServiceClient, ContentProviderClient)}.
     */
    private static abstract class SyncOperation {
        /** @see SyncOperation#getType() */
        private final Type mType;
        /** @see SyncOperation#getPeriodicSyncKey() */
        private final String mKey;

        /**
         * An operation without a key has no two-week limit and runs on every synchronization.
         */
        public SyncOperation(final Type type) {
            this(type, null);
        }

        public SyncOperation(final Type type, final String scheduledSyncKey) {
            mType = type;
            mKey = scheduledSyncKey;
        }

        /**
         * @return the type
         */
        public Type getType() {
            return mType;
        }

        /**
         * @return this operation's preference key to keep track of when it was last synchronized
         */
        public String getPeriodicSyncKey() {
            return mKey;
        }

        /**
         * Synchronize with the Pocket content provider.
         *
         * @param serviceClient the service client that synchronized with the Pocket web service
         * @param provider the content provider client for the Pocket content provider
         * @return the number of operations that were synchronized; or {@link #RESULT_ERROR}
         *          if the operation failed
         */
        public abstract int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable;
    }

    /**
     * Create a new synchronization helper class
     *
     * @param context the context
     */
    public PocketSyncHelper(final Context context) {
        // Registration order is the execution order when all types are synchronized, because the
        // map is a LinkedHashMap. Reference data (activities, leave and expense types, leave and
        // illness reasons, config) and USER are registered before the operations that look them up
        // locally. TIMESHEET_SUBMIT is registered before TIMESHEETS, so pending rows are sent
        // before that table is refreshed.
        addOperation(new SyncOperation(Type.ACTIVITIES, KEY_SYNC_ACTIVITIES) {
            @Override
            public int synchronize(final PocketServiceClient client, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncActivities(client, provider);
            }
        });
        addOperation(new SyncOperation(Type.LEAVE_TYPES, KEY_SYNC_LEAVE_TYPES) {
            @Override
            public int synchronize(final PocketServiceClient client, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncLeaveTypes(client, provider);
            }
        });
        addOperation(new SyncOperation(Type.LEAVE_REASONS, KEY_SYNC_LEAVE_REASONS) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncLeaveReasons(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.EXPENSE_TYPES, KEY_SYNC_EXPENSE_TYPES) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncExpenseTypes(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.ILLNESS_REASONS, KEY_SYNC_ILLNESS_REASONS) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncIllnessReasons(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.CONFIG) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncConfig(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.USER) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncUser(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.TIMESHEET_SUBMIT) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.submitTimesheets(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.TIMESHEETS) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncTimesheets(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.EXPENSE) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncExpenses(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.LEAVES) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncLeaves(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.LEAVE_SUBMIT) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.submitLeaves(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.WKPOULE) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncWkPoule(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.ILLNESS_STATUS) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncIllnessStatus(serviceClient, provider);
            }
        });
        addOperation(new SyncOperation(Type.LEAVE_BALANCE) {
            @Override
            public int synchronize(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws Throwable {
                return PocketSyncHelper.this.syncLeaveBalance(serviceClient, provider);
            }
        });

        mSyncPreferences = context.getSharedPreferences(SYNC_PREFERENCES_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }


    /**
     * Synchronize the leave balance
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return {@link #RESULT_ERROR} on failure or 1 on success
     */
    protected int syncLeaveBalance(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws JsonIOException, JsonSyntaxException, IOException {
        final LeaveBalance balance = serviceClient.getLeaveBalance();
        if (balance == null) {
            return RESULT_ERROR;
        }

        // A fixed _id of 1 makes put() overwrite the single balance row instead of adding a new
        // one on each sync.
        balance._id = 1L;
        final Uri uri = PocketContentProvider.getBaseUri(LeaveBalance.class);
        cupboard().withContext(mContext).put(uri, balance);

        return 1;
    }

    /**
     * Add an operation to this instance's operations map
     *
     * @param op the operation
     */
    private void addOperation(final SyncOperation op) {
        mOperationsMap.put(op.getType(), op);
    }

    /**
     * Synchronize all synchronizable information.
     *
     * @param types the types of information to synchronize. No argument will synchronize all types.
     * @return {@code true} if the information was synchronized successfully; {@code false} otherwise
     */
    public boolean synchronize(final Type...types) {
        final ContentProviderClient provider = mContext.getContentResolver().acquireContentProviderClient("nl.lorbevex.pocket.provider");
        final AccountManager accountManager = AccountManager.get(mContext);
        final Account[] accounts = accountManager.getAccountsByType("nl.lorbevex.pocket");
        // Only the first account of the Pocket type is synchronized.
        final Account account = accounts != null && accounts.length > 0 ? accounts[0] : null;
        // Without an account there is nothing to synchronize, and the call reports success.
        if (account == null) {
            provider.release();
            return true;
        }
        try {
            final SyncResult syncResult = new SyncResult();
            return synchronize(account, provider, syncResult, types);
        } finally {
            provider.release();
        }
    }

    /**
     * Synchronize all synchronizable information.
     *
     * @param account the account to synchronize for
     * @param provider the provider client
     * @param syncResult the result object whose IO exception count is incremented for every
     *          operation that fails. The return value should be checked to see whether some
     *          data failed to synchronize.
     * @param types the synchronization types to synchronize. If none are specified, all types are
     *              synchronized
     * @return {@code true} if synchronization was successful
     */
    public boolean synchronize(final Account account, final ContentProviderClient provider,
                               final SyncResult syncResult, final Type...types) {
        // No arguments give an empty list, which means all registered types.
        final List<Type> typesList = Arrays.asList(types);
        return synchronize(account, provider, syncResult, typesList);
    }

    /**
     * Synchronize the given types, or all types if the list is empty.
     *
     * @param account the account to synchronize for
     * @param provider the provider client
     * @param syncResult the result object to populate any error results in
     * @param typesList the synchronization types to synchronize
     * @return {@code true} if synchronization was successful
     */
    public boolean synchronize(final Account account, final ContentProviderClient provider, final SyncResult syncResult, final List<Type> typesList) {
        final Map<Type, SyncOperation> operations = new LinkedHashMap<Type, SyncOperation>();
        // With an explicit list, operations run in the caller's order rather than registration
        // order. A repeated type keeps its first position and runs once. An unregistered type maps
        // to null and is skipped.
        if (typesList.isEmpty()) {
            operations.putAll(mOperationsMap);
        } else {
            for (final Type type : typesList) {
                operations.put(type, mOperationsMap.get(type));
            }
        }
        return synchronize(operations, account, provider, syncResult);
    }

    /**
     * Synchronize new leaves with Pocket server
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of leaves synchronized; or {@link #RESULT_ERROR}
     * @throws IOException when a network-related error occurs
     */
    protected int submitLeaves(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException {
        int sent = 0;
        boolean errors = false;
        final Self self = cupboard().withContext(mContext).get(PocketContentProvider.getBaseUri(Self.class), Self.class);
        if (self == null) {
            return RESULT_ERROR;
        }
        final QueryResultIterable<Leave> itr = cupboard().withContext(mContext)
                .query(PocketContentProvider.getBaseUri(Leave.class), Leave.class)
                .withSelection("syncFlags = 2")
                .query();
        try {
            for (final Leave leave : itr) {
                // The stored references are replaced by the full LeaveReason and LeaveType rows
                // before submitting.
                leave.reason = cupboard().withContext(mContext)
                        .get(PocketContentProvider.getBaseUri(LeaveReason.class), leave.reason);
                leave.type = cupboard().withContext(mContext)
                        .get(PocketContentProvider.getBaseUri(LeaveType.class), leave.type);

                final int resultCode = serviceClient.submitLeave(leave, self);
                // 2xx: the leave gets syncFlags 8, so the next LEAVES run deletes it and replaces
                // it with the server's copy.
                if (resultCode >= HttpURLConnection.HTTP_OK && resultCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                    ++sent;
                    leave.status_code = 0; // success
                    leave.syncFlags = 8;
                    cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(Leave.class), leave);
                } else if (resultCode >= HttpURLConnection.HTTP_MULT_CHOICE && resultCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    leave.syncFlags = 4;
                    cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(Leave.class), leave);
                    errors = true;
                } else {
                    errors = true;
                }
            }
        } finally {
            itr.close();
        }
        // Any failed leave makes the whole result RESULT_ERROR, even when others were sent.
        return errors ? RESULT_ERROR : sent;
    }

    /**
     * Synchronize new leaves from Pocket server
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of leaves synchronized
     */
    protected int syncLeaves(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws RemoteException, OperationApplicationException, IOException {
        final List<Leave> leaves = serviceClient.getLeaves();

        final Iterator<Leave> leaveItr = leaves.iterator();
        while (leaveItr.hasNext()) {
            final Leave leave = leaveItr.next();
            // The span is computed in milliseconds and converted to hours. For example, 09:00 to
            // 17:30 gives 30,600,000 ms = 8.5 h, which counts as all day; 09:00 to 17:00 gives 8.0
            // h, which does not.
            float hours = leave.end_time.getTime() - leave.start_time.getTime();
            hours = hours / DateUtils.HOUR_IN_MILLIS;
            leave.allDay = hours >= 8.5f;
        }
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(leaves.size() + 1);
        // remove old submitted leaves
        operations.add(ContentProviderOperation.newDelete(PocketContentProvider.getBaseUri(Leave.class)).withSelection("syncFlags = 8", null).build());

        for (final Leave leave : leaves) {
            final LeaveType type = cupboard().withContext(mContext)
                    .query(PocketContentProvider.getBaseUri(LeaveType.class), LeaveType.class)
                        .withProjection("_id")
                        .withSelection("id = ?", leave.leave_type_id)
                    .get();
            // Leave types are resolved against the local table, so a leave whose type has not been
            // synchronized yet is dropped from this refresh.
            if (type == null) {
                // ignore; we got some leave with an unknown leave type
                Log.w(TAG, "Got leave with unknown leave type id: " + leave.leave_type_id + ", skipping");
                continue;
            }
            LeaveReason reason = null;
            if (leave.leave_reason_id != null) {
                reason = cupboard().withContext(mContext)
                        .query(PocketContentProvider.getBaseUri(LeaveReason.class), LeaveReason.class)
                        .withProjection("_id")
                        .withSelection("id = ?", leave.leave_reason_id)
                        .get();
                if (reason == null) {
                    Log.w(TAG, "Got leave with unknown leave reason id: " + leave.leave_reason_id + ", skipping");
                    continue;
                }
            }
            // The server ids are cleared because the stored row refers to the local LeaveType and
            // LeaveReason rows set below.
            leave.leave_reason_id = null;
            leave.leave_type_id = null;
            leave.type = type;
            leave.reason = reason;
            leave.syncFlags = 8;
            cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Leave.class), leave);
        }
        provider.applyBatch(operations);
        // The leading delete is subtracted, so the count covers only inserted leaves. Leaves
        // skipped for an unknown type or reason are not counted.
        return operations.size() - 1;
    }

    /**
     * Synchronize the poule predictions with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     */
    protected int syncWkPoule(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws RemoteException, OperationApplicationException, IOException {
        final List<WkPoulePrediction> predictionList = serviceClient.getWkPoule();
        return updateList(WkPoulePrediction.class, predictionList, provider);
    }

    protected int syncIllnessStatus(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException {
        boolean errors = false;
        boolean statusChanged = false;
        final IllnessStatus currentIllness = cupboard().withContext(mContext).get(PocketContentProvider.getBaseUri(IllnessStatus.class), IllnessStatus.class);
        // check if the user was still sick with a recorded start/endtime
        if (currentIllness != null && currentIllness.illness_id != null && currentIllness.end_time != null) {
            serviceClient.reportBetter(currentIllness);
        }

        final IllnessStatus illnessStatus;
        illnessStatus = serviceClient.getIllness();
        if (illnessStatus == null) {
            return RESULT_ERROR;
        }
        illnessStatus._id = 1L; // fixed _id so there is only one entry for illness status
        if (!illnessStatus.is_ill) {
            // patient is up, so reset any additional illness values that may have been set
            illnessStatus.illness_id = null;
            illnessStatus.end_time = null;
        }
        if (currentIllness != null) {
            // The server still reports illness although recovery was recorded locally. The local
            // recovered state is kept and RESULT_ERROR is returned, so the next run reports
            // recovery again.
            if (illnessStatus.is_ill && currentIllness.end_time != null) {
                errors = true;
                illnessStatus.is_ill = false;
                illnessStatus.end_time = currentIllness.end_time;
            }
            // True only when the device was waiting on a status change and the server now agrees
            // with the local is_ill value.
            statusChanged = currentIllness.changing_status && illnessStatus.is_ill == currentIllness.is_ill;
        }
        // Stored in a static field, so the value is shared by every IllnessStatus reader in the
        // process.
        IllnessStatus.statusChanged = statusChanged;
        cupboard().withContext(mContext).put(PocketContentProvider.getBaseUri(IllnessStatus.class), illnessStatus);
        return errors ? RESULT_ERROR : 1;
    }

    /**
     * Synchronize app configuration
     *
     * @param serviceClient the Pocket service client
     * @param provider the content provider client
     * @return {@link #RESULT_ERROR} on failure or 1 on success
     */
    protected int syncConfig(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws JsonIOException, JsonSyntaxException, IOException {
        final Config config = serviceClient.getConfig();
        if (config == null) {
            return RESULT_ERROR;
        }

        // A fixed _id of 1 keeps exactly one config row; completeExpense reads it back with a
        // plain get.
        config._id = 1L;
        final Uri uri = PocketContentProvider.getBaseUri(Config.class);
        cupboard().withContext(mContext).put(uri, config);
        return 1;
    }

    /**
     * Synchronize timesheets
     *
     * @param serviceClient the service client
     * @param provider the content provider client to use
     * @return the number of timesheets or {@link PocketSyncHelper#RESULT_ERROR} on failure
     * @throws IOException
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    protected int syncTimesheets(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        // The window runs from this week's Monday to six days later, the Sunday of the same week.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(Dates.mondayThisWeek());
        final Date start = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, 6);
        final Date finish = cal.getTime();

        final List<Timesheet> timesheets = serviceClient.getTimesheets(start, finish);
        if (timesheets == null) {
            return RESULT_ERROR; // failed to synchronize reporting
        }

        // actually sync the timesheets with the content provider
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(timesheets.size() * 2);
        // remove old timesheet entries
        operations.add(ContentProviderOperation.newDelete(PocketContentProvider.getBaseUri(Timesheet.class))
                .withSelection("syncFlags & 8", null)
                .build());

        for (final Timesheet timesheet : timesheets) {
            timesheet.syncFlags = 8;
            // The activity is matched on its server id. An unknown id yields null, and the
            // timesheet is still stored.
            timesheet.activity = cupboard().withContext(mContext)
                    .query(PocketContentProvider.getBaseUri(Activity.class), Activity.class)
                    .withProjection("_id")
                    .withSelection("id = ?", timesheet.activity_id)
                    .get();
            cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Timesheet.class), timesheet);
        }
        provider.applyBatch(operations);

        // Counts the timesheets received from the server, not rows changed locally.
        return timesheets.size();
    }

    /**
     * Synchronize local expenses with Pocket server.
     *
     * @param serviceClient the Pocket service client
     * @param provider the content provider client
     * @return the number of expenses submitted or {@link #RESULT_ERROR} if there was an error
     */
    protected int syncExpenses(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws RemoteException, OperationApplicationException {
        boolean errors = false;
        final QueryResultIterable<Expense> itr = cupboard().withContext(mContext)
                .query(PocketContentProvider.getBaseUri(Expense.class), Expense.class)
                .withSelection("syncFlags = 2")
                .query();
        int sent = 0;
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(50);
        try {
            final Uri myself = ContentUris.withAppendedId(PocketContentProvider.getBaseUri(Self.class), Self.DEFAULT_ID);
            final Self self = cupboard().withContext(mContext).get(myself, Self.class);
            if (self == null) {
                Log.e(TAG, "Can't update expenses; I don't know who you are");
                return RESULT_ERROR;
            }

            for (final Expense expense : itr) {
                completeExpense(expense);
                // An expense without a resolvable type is marked rejected locally without
                // contacting the server.
                if (expense.type == null) {
                    expense.syncFlags = 4;
                    cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Expense.class), expense);
                    errors = true;
                    continue;
                }
                final int responseCode;
                try {
                    responseCode = serviceClient.submitExpense(mContext, self.id, expense);
                    // 3xx/4xx responses mark the expense rejected (4) through the batch. 2xx
                    // responses delete it immediately. Other codes leave it pending (2) for a
                    // later run.
                    if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                            responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // server indicated that something's wrong
                        expense.syncFlags = 4;
                        cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Expense.class), expense);
                        errors = true;
                    } else if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        // we successfully uploaded the expense
                        ++sent;
                        cupboard().withContext(mContext).delete(PocketContentProvider.getBaseUri(Expense.class), expense);
                    } else {
                        errors = true;
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "Error uploading expense", e);
                    errors = true;
                    break;
                }
            }
        } finally {
            itr.close();
        }
        if (!operations.isEmpty()) {
            provider.applyBatch(operations);
        }
        // Runs even after errors. The receipts directory is emptied only when no expense rows
        // remain at all, pending or rejected.
        cleanUpReceiptFiles();
        return errors ? RESULT_ERROR : sent;
    }

    /**
     * Empty the receipts directory once no expenses are left.
     */
    private void cleanUpReceiptFiles() {
        final Uri uri = PocketContentProvider.getBaseUri(Expense.class);
        // Any one remaining expense row is enough to keep the receipt files.
        final Expense expense = cupboard().withContext(mContext).get(uri, Expense.class);
        if (expense == null) {
            final File externalReceiptsDir = BookExpensesActivity.getExternalReceiptsDir(mContext);
            emptyDir(externalReceiptsDir);
        }
    }

    /**
     * Delete the files directly inside the given directory.
     *
     * @param externalReceiptsDir the directory to empty
     */
    private void emptyDir(final File externalReceiptsDir) {
        // listFiles returns null when the path is not a readable directory, so nothing is deleted
        // then. Only direct children are removed, and File.delete fails on a non-empty
        // subdirectory.
        final File[] files = externalReceiptsDir.listFiles();
        if (files != null) {
            for (final File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Check if the given expense has the correct type. This method sets the travel expense type
     * if the expense was marked for travel.
     *
     * @param expense the expense object
     */
    private void completeExpense(final Expense expense) {
        // Ordinary expenses have their type reference replaced by the full local row. Travel
        // expenses get the type named by Config.travel_expense_id. When that id is empty, or no
        // config is stored yet, the type is left as it was.
        if (!expense.travel) {
            expense.type = cupboard().withContext(mContext)
                    .get(PocketContentProvider.getBaseUri(ExpenseType.class), expense.type);
        } else {
            final Config config = cupboard().withContext(mContext)
                    .get(PocketContentProvider.getBaseUri(Config.class), Config.class);
            if (config != null && !TextUtils.isEmpty(config.travel_expense_id)) {
                expense.type = cupboard().withContext(mContext)
                        .query(PocketContentProvider.getBaseUri(ExpenseType.class), ExpenseType.class)
                        .withSelection("id = ?", config.travel_expense_id)
                        .get();
            }
        }
    }

    /**
     * Submit pending timesheets to the Pocket server.
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of timesheets submitted or {@link #RESULT_ERROR}
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    private int submitTimesheets(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws RemoteException, OperationApplicationException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(50);
        int sent = 0;
        boolean hasErrors = false;
        final Uri myself = ContentUris.withAppendedId(PocketContentProvider.getBaseUri(Self.class), Self.DEFAULT_ID);
        final QueryResultIterable<Timesheet> itr = cupboard().withContext(mContext)
                .query(PocketContentProvider.getBaseUri(Timesheet.class), Timesheet.class)
                .withSelection("syncFlags = 2")
                .query();
        try {
            final Self self = cupboard().withContext(mContext).get(myself, Self.class);
            if (self == null) {
                Log.e(TAG, "Can't update timesheet; I don't know who you are");
                // Returning from inside the try still closes the cursor in the finally block.
                return RESULT_ERROR;
            }

            for (final Timesheet timesheet : itr) {
                completeTimesheet(timesheet);
                final int responseCode;
                try {
                    responseCode = serviceClient.submitTimesheet(self.id, timesheet);
                    // 3xx/4xx: the timesheet is marked rejected (4) in the batch. This does not
                    // make the result an error, unlike with expenses.
                    if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE &&
                            responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // server indicated that something's wrong
                        timesheet.syncFlags = 4;
                        cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Timesheet.class), timesheet);
                    } else if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        // we successfully uploaded the timesheet
                        sent++;
                        cupboard().withContext(mContext).delete(PocketContentProvider.getBaseUri(Timesheet.class), timesheet);
                    } else {
                        hasErrors = true;
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "Error uploading timesheet", e);
                    hasErrors = true;
                    break;
                }
            }
        } finally {
            itr.close();
        }
        if (!operations.isEmpty()) {
            provider.applyBatch(operations);
        }
        return hasErrors ? RESULT_ERROR : sent;
    }

    /**
     * Complete all missing fields from this timesheet so it's ready for submitting
     *
     * @param timesheet the timesheet to submit
     */
    private void completeTimesheet(final Timesheet timesheet) {
        final Uri activityUri = PocketContentProvider.getBaseUri(Activity.class);
        timesheet.activity = cupboard().withContext(mContext).get(activityUri, timesheet.activity);
    }

    /**
     * Run the given operations in order, skipping periodic ones that were synchronized recently.
     *
     * @param operations the operations to run
     * @param account the account to synchronize for
     * @param provider the content provider client
     * @param syncResult the result object to populate any error results in
     * @return {@code true} if every operation that ran succeeded
     */
    private boolean synchronize(final Map<Type, SyncOperation> operations, final Account account,
                                final ContentProviderClient provider, final SyncResult syncResult) {
        // The flag is reset at the start of every run, so a cancel() issued before a run starts
        // has no effect on that run.
        mCancelled = false;
        final PocketServiceClient serviceClient = PocketServiceClient.create(mContext, account);
        boolean success = true;
        SYNC_LOOP:
        for (final Map.Entry<Type, SyncOperation> entry : operations.entrySet()) {
            int result = RESULT_ERROR;
            final SyncOperation op = entry.getValue();
            if (op == null) {
                continue;
            }
            final String scheduledSyncKey = op.getPeriodicSyncKey();
            final long now = System.currentTimeMillis();
            // A periodic operation is skipped while its last successful run is less than two weeks
            // old (1,209,600,000 ms). A missing key reads as 0, so an operation that has never
            // succeeded always runs.
            if (scheduledSyncKey != null &&
                    now - mSyncPreferences.getLong(scheduledSyncKey, 0L) < RESYNC_THRESHOLD) {
                // recently synced, so skip
                continue;
            }

            try {
                if (mListener != null) {
                    // onBeginSync fires before the cancel check, so a listener can receive a begin
                    // without a matching onEndSync.
                    mListener.onBeginSync(op.getType());
                }
                if (mCancelled) {
                    break SYNC_LOOP;
                }
                result = op.synchronize(serviceClient, provider);
                if (result < 0) {
                    ++syncResult.stats.numIoExceptions;
                }
                if (mListener != null) {
                    mListener.onEndSync(op.getType(), result);
                }
                if (mCancelled) {
                    break SYNC_LOOP;
                }
                // The timestamp is stored only after a non-negative result, so a failed periodic
                // operation is retried on the next run instead of waiting two weeks. commit()
                // writes synchronously on this worker thread.
                if (result >= 0 && scheduledSyncKey != null) {
                    mSyncPreferences.edit().putLong(scheduledSyncKey, System.currentTimeMillis()).commit();
                }
            } catch (final Throwable e) {
                ++syncResult.stats.numIoExceptions;
                Log.e(TAG, "Error during synchronization of " + op.getType(), e);
                if (mListener != null) {
                    mListener.onSyncError(op.getType(), e);
                }
            }
            success &= result >= 0;
            // Cancellation is only checked between operations; an operation that has started
            // always runs to completion.
            if (mCancelled) {
                break SYNC_LOOP;
            }
        }
        return success;
    }

    /**
     * Synchronize user information with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of entries inserted into the content provider or {@link #RESULT_ERROR}
     */
    private int syncUser(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        final Self self = serviceClient.getMyData();
        if (self == null) {
            return RESULT_ERROR;
        }
        // DEFAULT_ID is the id the submit operations use to find the current user, so it must stay
        // fixed.
        self._id = Self.DEFAULT_ID;
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(1);
        cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(Self.class), self);
        provider.applyBatch(operations);
        return 1;
    }

    /**
     * Synchronize the leave types with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     * @throws IOException if there was a networking error
     * @throws RemoteException if the provider was unreachable
     * @throws OperationApplicationException if one of the operations could not be applied
     */
    private int syncLeaveTypes(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        final List<LeaveType> leaveTypes = serviceClient.getLeaveTypes();
        return updateList(LeaveType.class, leaveTypes, provider);
    }

    /**
     * Synchronize the leave reasons with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     * @throws IOException if there was a networking error
     * @throws RemoteException if the provider was unreachable
     * @throws OperationApplicationException if one of the operations could not be applied
     */
    private int syncLeaveReasons(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        final List<LeaveReason> leaveReasons = serviceClient.getLeaveReasons();
        return updateList(LeaveReason.class, leaveReasons, provider);
    }

    /**
     * Synchronize the expense types with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     * @throws RemoteException if the provider was unreachable
     * @throws OperationApplicationException if one of the operations could not be applied
     */
    private int syncExpenseTypes(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        final List<ExpenseType> expenseTypes = serviceClient.getExpenseTypes();
        return updateList(ExpenseType.class, expenseTypes, provider);
    }

    /**
     * Synchronize the illness reasons with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     * @throws IOException if there was a networking error
     * @throws RemoteException if the provider was unreachable
     * @throws OperationApplicationException if one of the operations could not be applied
     */
    private int syncIllnessReasons(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        final List<IllnessReason> illnessReasons = serviceClient.getIllnesReasons();
        return updateList(IllnessReason.class, illnessReasons, provider);
    }

    /**
     * Synchronize the activities with the content provider
     *
     * @param serviceClient the service client
     * @param provider the content provider client
     * @return the number of records inserted into the content provider or {@link #RESULT_ERROR}
     * @throws IOException if there was a networking error
     * @throws RemoteException if the provider was unreachable
     * @throws OperationApplicationException if one of the operations could not be applied
     */
    private int syncActivities(final PocketServiceClient serviceClient, final ContentProviderClient provider) throws IOException, RemoteException, OperationApplicationException {
        // Activities without a description are dropped before storing, so the returned count
        // excludes them.
        final List<Activity> activities = serviceClient.getActivities();
        // remove activities with no description
        final Iterator<Activity> itr = activities.iterator();
        while (itr.hasNext()) {
            final Activity activity = itr.next();
            if (TextUtils.isEmpty(activity.description)) {
                itr.remove();
            }
        }
        return updateList(Activity.class, activities, provider);
    }

    /**
     * Update a list of items of type {@code T} and return the number of items updated.
     * The {@code list} argument may be {@code null}, in which case this method will return
     * {@link #RESULT_ERROR}.
     *
     * @param type the type
     * @param list the list of items, which may be {@code null}
     * @param provider the content provider client
     * @return the number of items inserted into the database or {@link #RESULT_ERROR}
     * @throws RemoteException
     * @throws OperationApplicationException
     */
    private <T> int updateList(final Class<T> type, final List<T> list, final ContentProviderClient provider) throws RemoteException, OperationApplicationException {
        if (list == null) {
            return RESULT_ERROR;
        }
        // All existing rows of the type are deleted and then replaced, in one batch. An empty list
        // clears the table and returns 0, which counts as success. A null list returns
        // RESULT_ERROR and leaves the table untouched.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>(list.size() + 2);
        operations.add(ContentProviderOperation.newDelete(PocketContentProvider.getBaseUri(type)).build());
        for (final T item : list) {
            cupboard().withOperations(operations).put(PocketContentProvider.getBaseUri(type), item);
        }
        provider.applyBatch(operations);
        return list.size();
    }

    /**
     * Clear the timestamps of the last periodic synchronizations.
     */
    public void clearPreferences() {
        // Removing every timestamp makes all periodic operations run on the next synchronization.
        mSyncPreferences.edit().clear().commit();
    }

    /**
     * Cancel a previously started synchronization.
     * If a worker thread is performing a synchronization operation, it will, after it's finished
     * with the current type of operation, finish, and accept this cancel request.
     */
    public synchronized void cancel() {
        // The flag takes effect only once the current operation has finished.
        mCancelled = true;
    }

    /**
     * @param listener the listener to set
     */
    public void setOnSyncProgressListener(final SyncProgressListener listener) {
        mListener = listener;
    }
}
