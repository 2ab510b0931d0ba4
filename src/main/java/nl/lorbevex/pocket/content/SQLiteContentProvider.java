/*
 * Wraps the subclass's InTransaction methods in database transactions and change notices. A single
 * insert, update or delete begins a transaction on the writable database, calls the matching
 * abstract method, commits, and notifies if anything changed. applyBatch sets a thread-local flag
 * for its duration. With the flag set, the insert, update and delete calls made by each
 * ContentProviderOperation skip their own transaction and notice and run inside the batch's single
 * transaction. bulkInsert calls insertInTransaction in a loop inside its own transaction.
 */
package nl.lorbevex.pocket.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider on one SQLite database. Every insert, update, delete, bulk insert and batch
 * runs in a single transaction and is followed by one notifyChange() when it changed anything.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Set on the thread running a batch, so the operations it applies join its transaction.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

    protected abstract SQLiteOpenHelper getDatabaseHelper(Context context);

    protected abstract Uri insertInTransaction(Uri uri, ContentValues values);

    protected abstract int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs);

    protected abstract int deleteInTransaction(Uri uri, String selection, String[] selectionArgs);

    /**
     * Tells observers the data changed; called once after each changing transaction.
     */
    protected abstract void notifyChange();

    protected SQLiteOpenHelper getDatabaseHelper() {
        return getDatabaseHelper(getContext());
    }

    private boolean applyingBatch() {
        // get() returns null on a thread that never ran a batch, hence the null check before
        // unboxing.
        return mApplyingBatch.get() != null && mApplyingBatch.get();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (applyingBatch()) {
            // Inside a batch there is no separate transaction and no notice; applyBatch notifies
            // once at the end.
            return insertInTransaction(uri, values);
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertInTransaction(uri, values);
            // Only reached when insertInTransaction returns without throwing. Otherwise
            // endTransaction rolls back and the exception propagates with no notice.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A null Uri means nothing was inserted, so observers are not told.
        if (result != null) {
            notifyChange();
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                // A null result leaves the row out of the count but does not stop the loop.
                // Example: three values with one null result return 2 and notify once.
                if (insertInTransaction(uri, v) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return updateInTransaction(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateInTransaction(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Zero changed rows means no notice.
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return deleteInTransaction(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteInTransaction(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        // Set before beginTransaction, so every operation applied below runs inside this one
        // transaction.
        mApplyingBatch.set(true);
        db.beginTransaction();
        try {
            for (int i = 0; i < results.length; i++) {
                // Passing results and i lets an operation use back references to the results of
                // earlier operations in the same batch.
                results[i] = operations.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
        } finally {
            // Cleared in finally, so a failing operation does not leave the thread marked; a
            // marked thread would run later calls without a transaction.
            mApplyingBatch.set(false);
            db.endTransaction();
        }
        // Notifies whenever the batch held any operation, even if none of them changed rows.
        if (results.length > 0) {
            notifyChange();
        }
        return results;
    }
}
