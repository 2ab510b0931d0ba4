/*
 * Exposes the app's model tables through content URIs, mapping each registered model class to a
 * table through Cupboard and a UriHelper. Collection URIs query, update, delete and insert with
 * selections, while item URIs act on one row by _id. When a collection insert returns no row id,
 * the insert path looks the row up by its external id column. Two extra URIs go through a
 * UriMatcher: deleting the meta URI empties the listed tables and vacuums the file, and querying a
 * timesheet summary URI computes seven daily totals in memory instead of reading a table.
 */
package nl.lorbevex.pocket.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Contact;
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
import nl.lorbevex.pocket.model.TimesheetSummary;
import nl.lorbevex.pocket.util.Dates;
import nl.lorbevex.pocket.util.Models;
import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.QueryResultIterable;

/**
 * A content provider for Pocket. Uses Cupboard to handle the actual data dabases, which upgrades
 * the tables of the registered model classes.
 * <p/>
 * Cupboard works using a simple class to database table mapping. Model classes must be registered
 * in the static initializer of this class.
 */
public class PocketContentProvider extends SQLiteContentProvider {

    private static final String TAG = "PocketContentProvider";

    public static final String AUTHORITY = "nl.lorbevex.pocket.provider";
    /**
     * Only delete handles this URI, where it wipes the data; query returns null for it.
     */
    public static final Uri META_DB_URI = Uri.parse("content://" + AUTHORITY + "/" + "meta/db");
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Maps model classes to content URIs and back; it knows only the classes added in the static
     * block.
     */
    private static UriHelper sUriHelper = new UriHelper(AUTHORITY);

    private static final int META_DATABASE = 0;
    private static final int TIMESHEET_SUMMARY = 1;

    /**
     * Covers only the two special URIs; model URIs are recognised by sUriHelper first.
     */
    private static UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // TimesheetSummary gets no URI here; its rows come from getTimesheetSummary instead.
        sUriHelper.add(Activity.class);
        sUriHelper.add(LeaveType.class);
        sUriHelper.add(LeaveReason.class);
        sUriHelper.add(ExpenseType.class);
        sUriHelper.add(IllnessReason.class);
        sUriHelper.add(Timesheet.class);
        sUriHelper.add(Contact.class);
        sUriHelper.add(Self.class);
        sUriHelper.add(Expense.class);
        sUriHelper.add(Config.class);
        sUriHelper.add(Leave.class);
        sUriHelper.add(IllnessStatus.class);
        sUriHelper.add(LeaveBalance.class);

        sMatcher.addURI(AUTHORITY, "meta/db", META_DATABASE);
        // The # matches a numeric segment, here the day's midnight in milliseconds as built by
        // getTimesheetSummaryUri.
        sMatcher.addURI(AUTHORITY, "timesheet/summary/#", TIMESHEET_SUMMARY);

        // Register all models to Cupboard, this allows Cupboard to handle
        // automatic schema upgrades for us.
        CupboardFactory.cupboard().register(Activity.class);
        CupboardFactory.cupboard().register(LeaveType.class);
        CupboardFactory.cupboard().register(LeaveReason.class);
        CupboardFactory.cupboard().register(ExpenseType.class);
        CupboardFactory.cupboard().register(IllnessReason.class);
        CupboardFactory.cupboard().register(Timesheet.class);
        CupboardFactory.cupboard().register(Contact.class);
        CupboardFactory.cupboard().register(Self.class);
        // TimesheetSummary is registered with Cupboard as well, although no content URI points at
        // its table.
        CupboardFactory.cupboard().register(TimesheetSummary.class);
        CupboardFactory.cupboard().register(Expense.class);
        CupboardFactory.cupboard().register(Config.class);
        CupboardFactory.cupboard().register(Leave.class);
        CupboardFactory.cupboard().register(IllnessStatus.class);
        CupboardFactory.cupboard().register(LeaveBalance.class);

    }

    /**
     * Created in onCreate; every database access in this class goes through it.
     */
    private DatabaseHelper mDatabaseHelper;

    /*
     * Static helper methods.
     */
    public static Uri getBaseUri(Class<?> clz) {
        // Returns the URI of a registered class; ContactsFragment uses it both for the contact
        // list and for its change notifications.
        return sUriHelper.getClassUri(clz);
    }

    /*
     * Overridden ContentProvider methods
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (sMatcher.match(uri)) {
            case META_DATABASE: {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

                // Deletes run in a transaction. Each yield between tables commits the work so far
                // when another thread is waiting, so a rollback on failure covers only the tables
                // since the last yield.
                db.beginTransaction();
                Class<?>[] tables = {
                    Config.class,
                    Self.class,
                    Leave.class,
                    Activity.class,
                    IllnessStatus.class,
                    Timesheet.class,
                    LeaveBalance.class,
                    Expense.class,
                    LeaveType.class,
                    LeaveReason.class,
                    ExpenseType.class,
                    IllnessReason.class,
                    Contact.class
                };
                try {
                    for (int i = 0; i < tables.length; i++) {
                        CupboardFactory.cupboard().withDatabase(db).delete(tables[i], null);
                        db.yieldIfContendedSafely();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Runs after endTransaction, since SQLite cannot vacuum inside a transaction; it
                // shrinks the file after the bulk delete.
                db.execSQL("vacuum");
                // Reports 1 for the whole wipe, not a row count.
                count = 1;
                break;
            }
            default:
                // Model URIs and any others go to the base class's delete.
                count = super.delete(uri, selection, selectionArgs);
                break;
        }

        return count;
    }

    @Override
    public int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        if (sUriHelper.matches(uri)) {
            if (sUriHelper.isCollection(uri)) {
                count = CupboardFactory.cupboard().withDatabase(db).delete(
                        sUriHelper.getMatchedClass(uri), selection, selectionArgs);
            } else {
                boolean result = CupboardFactory.cupboard().withDatabase(db).delete(
                        sUriHelper.getMatchedClass(uri), ContentUris.parseId(uri));
                count = result ? 1 : 0;
            }
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public boolean onCreate() {
        // The database file is not opened here; SQLiteOpenHelper opens it on the first
        // getWritableDatabase call.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Cursor cursor = null;
        // Model URIs are tried before the matcher; a URI matching neither yields a null cursor.
        if (sUriHelper.matches(uri)) {
            if (sUriHelper.isCollection(uri)) {
                // Projection, selection and sort order go to Cupboard as the caller gave them.
                cursor = CupboardFactory.cupboard().withDatabase(db)
                        .query(sUriHelper.getMatchedClass(uri)).withProjection(projection)
                        .withSelection(selection, selectionArgs).orderBy(sortOrder).getCursor();
            } else {
                cursor = CupboardFactory.cupboard().withDatabase(db)
                        .query(sUriHelper.getMatchedClass(uri)).byId(ContentUris.parseId(uri))
                        .getCursor();
            }
        } else {
            switch (sMatcher.match(uri)) {
                case TIMESHEET_SUMMARY:
                    // The id segment is the midnight millisecond value, not a row id.
                    cursor = getTimesheetSummary(ContentUris.parseId(uri));
                    break;
            }
        }
        return cursor;
    }

    /**
     * Returns a cursor over seven in-memory rows, one per day starting at the given date, each
     * holding that day's timesheet total.
     */
    private Cursor getTimesheetSummary(long value) {
        Calendar calendar = Calendar.getInstance();

        // Set calendar to midnight of the requested date
        Date date = new Date(value);
        calendar.setTime(Dates.midnight(date));

        // Summary for seven consecutive days starting at the requested date
        List<TimesheetSummary> sums = new ArrayList<TimesheetSummary>(7);
        for (int i = 0; i < 7; i++) {
            TimesheetSummary summary = new TimesheetSummary();
            // The _id runs from 1 to 7, so cursor-based adapters see a distinct id per row.
            summary._id = i + 1L;
            summary.date = new Date(calendar.getTimeInMillis());
            fetchSummary(summary);
            sums.add(summary);

            // Adding to DAY_OF_MONTH rolls into the next month or year as needed, so the seven
            // days stay consecutive across month ends.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return Models.asCursor(TimesheetSummary.class, sums);
    }

    /**
     * Adds the quantity of each matching timesheet to summary.quantity. The range starts at
     * summary.date itself, so the caller passes a midnight to cover a whole day.
     */
    private void fetchSummary(TimesheetSummary summary) {
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        QueryResultIterable<Timesheet> timesheets = null;
        final long dayStart = summary.date.getTime();
        try {
            // Half-open range: from dayStart up to the next midnight, excluding the end.
            final long dayEnd = Dates.nextMidnight(summary.date).getTime();
            // Bounds are bound as strings of millisecond values. The third argument is a bit mask
            // tested against syncFlags, so only timesheets with that bit set are counted.
            timesheets = CupboardFactory.cupboard().withDatabase(db).query(Timesheet.class)
                    .withSelection(
                            "date >= ? and date < " + "? and syncFlags & ?",
                            String.valueOf(dayStart), String.valueOf(dayEnd),
                            String.valueOf(8)).query();
            for (Timesheet t : timesheets) {
                summary.quantity += t.quantity;
            }
        } finally {
            if (timesheets != null) {
                // Closed in finally so the underlying cursor is released even if summing throws.
                timesheets.close();
            }
        }
    }

    @Override
    public int updateInTransaction(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    	// A URI unknown to sUriHelper updates nothing and returns 0.
    	SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = 0;
        if (sUriHelper.matches(uri)) {
            if (sUriHelper.isCollection(uri)) {
                count = CupboardFactory.cupboard().withDatabase(db).update(
                        sUriHelper.getMatchedClass(uri), values, selection, selectionArgs);
            } else {
                // Item URIs write the URI's id into the caller's values, so Cupboard's update
                // targets that row.
                values.put("_id", ContentUris.parseId(uri));
                count = CupboardFactory.cupboard().withDatabase(db).update(
                        sUriHelper.getMatchedClass(uri), values);
            }
        }

        return count;
    }

    /*
     * Sqlite database stuff
     */

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE = "pocket.db";

        private static final int VERSION = 30;

        public DatabaseHelper(Context context) {
            super(context, DATABASE, null, VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The version numbers are not used; Cupboard compares the registered classes with the
            // existing tables, creating missing tables and adding missing columns.
            CupboardFactory.cupboard().withDatabase(db).upgradeTables();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The contact table is created by hand with two constraints: a duplicate _id replaces
            // the old row, and an insert whose id value is already stored is ignored.
            // upgradeTables then adds the model's other columns and the remaining tables.
            db.execSQL("create table '" + CupboardFactory.cupboard().getTable(Contact.class)
                    + "' (_id integer primary key on conflict replace autoincrement, "
                    + "id text unique on conflict ignore)");

            CupboardFactory.cupboard().withDatabase(db).upgradeTables();
        }

    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        // Ignores the passed context and gives the base class the helper built in onCreate.
        return mDatabaseHelper;
    }

    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri result = null;
        if (sUriHelper.matches(uri)) {
            Class<?> clz = sUriHelper.getMatchedClass(uri);
            if (sUriHelper.isCollection(uri)) {
                long id;
                // Collection inserts always get a new _id from the database, whatever the caller
                // supplied.
                values.remove("_id");
                id = CupboardFactory.cupboard().withDatabase(db).put(clz, values);
                // -1 means the put returned no row id. The _id of the row already holding this
                // external id is looked up instead, and the result stays -1 if there is none.
                if (id == -1) {
                    id = queryByExternalId(db, uri, values);
                }

                result = ContentUris.withAppendedId(uri, id);
            } else {
                // Item inserts store the row under the URI's own id and return that URI unchanged.
                values.put("_id", ContentUris.parseId(uri));
                CupboardFactory.cupboard().withDatabase(db).put(clz, values);
                result = uri;
            }
        }

        return result;
    }

    /**
     * Returns the _id of the first row whose id column equals the id in values, or -1 when values
     * has no id or no row matches.
     */
    protected long queryByExternalId(SQLiteDatabase db, Uri uri, ContentValues values) {
        long id = -1;
        if (values.containsKey("id")) {
            Class<?> matchedClass = sUriHelper.getMatchedClass(uri);
            Cursor cursor = db.query(CupboardFactory.cupboard().getTable(matchedClass),
                    new String[] { BaseColumns._ID }, "id = ?",
                    new String[] { values.getAsString("id") }, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    id = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return id;
    }

    @Override
    protected void notifyChange() {
        // Each change is announced on the root URI rather than on the changed table's URI. Passing
        // false for syncToNetwork means the notification does not request a sync.
        getContext().getContentResolver().notifyChange(BASE_URI, null, false);
    }

    public static Uri getTimesheetSummaryUri(Date day) {
        // Normalises the date to midnight, so any time on the same day yields the same URI:
        // timesheet/summary/ followed by that midnight in milliseconds, which the # pattern
        // matches.
        return BASE_URI.buildUpon().appendEncodedPath("timesheet/summary")
                .appendPath(String.valueOf(Dates.midnight(day).getTime())).build();
    }

}
