/*
 * Lists the stored expense claims not yet sent and opens them for editing. A CursorLoader queries
 * the provider and onLoadFinished swaps the cursor into ExpensesAdapter, which reads each row into
 * an Expense to fill a two-line view. A tapped enabled row, or a new claim from the menu, is built
 * into an Expense and passed as a parcelable extra to BookExpensesActivity. The adapter's
 * isEnabled marks rows in sending state as disabled, and onItemClick checks the same rule.
 */
package nl.lorbevex.pocket.expenses;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Expense;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Lists the expense claims not yet sent: drafts (1), sending (2) and failed (4). Rows being sent
 * cannot be opened; the others open in BookExpensesActivity.
 */
public class ExpensesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Menu item ids; they are only compared in onOptionsItemSelected.
     */
    private static final int MENU_NEW_EXPENSE = 1;
    private static final int MENU_NEW_TRAVEL_EXPENSE = 2;

    private CursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expenses_list);
        setTitle(R.string.expenses_title);

        // The adapter has no cursor yet, so the list shows its empty view until the loader
        // delivers.
        mAdapter = new ExpensesAdapter(this);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        // Loader id 0 is the only loader here; initLoader reuses an existing loader after a
        // configuration change instead of querying again.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share group 0 and order 0, so they appear in the order they are added.
        menu.add(0, MENU_NEW_EXPENSE, 0, R.string.expense_new)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, MENU_NEW_TRAVEL_EXPENSE, 0, R.string.expense_new_travel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_NEW_EXPENSE:
            newExpense(false);
            return true;
        case MENU_NEW_TRAVEL_EXPENSE:
            newExpense(true);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * A new claim gets today's date and otherwise default fields: no _id, no type, quantity 0,
     * syncFlags 0. It is not stored here; BookExpensesActivity receives it unsaved.
     */
    private void newExpense(boolean travel) {
        Expense expense = new Expense();
        expense.date = new Date();
        expense.travel = travel;
        openExpense(expense);
    }

    private void openExpense(Expense expense) {
        Intent intent = new Intent(this, BookExpensesActivity.class);
        intent.putExtra(BookExpensesActivity.EXTRA_EXPENSE, expense);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // isEnabled is false for rows with syncFlags 2, so a claim being sent is never opened.
        if (mAdapter.isEnabled(position)) {
            // The stored type holds only its _id; the full row is loaded so the form shows its
            // description.
            Expense expense = getExpense(this, (Cursor) mAdapter.getItem(position));
            openExpense(expense);
        }
    }

    /**
     * Reads the cursor's current row. The type that Cupboard fills from the stored column holds
     * only its _id, so when one is set it is replaced by the full row from the provider. That
     * means one extra provider query per call, and bindView calls this for every bound row.
     */
    private static Expense getExpense(Context context, Cursor cursor) {
        Expense expense = CupboardFactory.cupboard().withCursor(cursor).get(Expense.class);
        if (expense.type != null) {
            expense.type = CupboardFactory.cupboard().withContext(context)
                    .get(PocketContentProvider.getBaseUri(ExpenseType.class), expense.type);
        }
        return expense;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A range rather than a list of values: any syncFlags from 1 to 4 matches. Rows are sorted
        // by date ascending, so the oldest claim is first.
        return new CursorLoader(this, PocketContentProvider.getBaseUri(Expense.class), null,
                "syncFlags >= 1 and syncFlags <= 4", null, "date"); // 1 = draft, 2 = sending, 4 = error
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The provider's cursors carry no notification URI; this one makes the list follow
        // saves, sends and sync results.
        cursor.setNotificationUri(getContentResolver(), ((CursorLoader) loader).getUri());
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference before the loader closes the cursor, so the list never reads a
        // closed one.
        mAdapter.swapCursor(null);
    }

    /**
     * Two-line rows: the type (or travel) above date, amount and send state.
     */
    private static class ExpensesAdapter extends CursorAdapter {
        /**
         * Medium date style in the default locale, created once per adapter and reused for every
         * row.
         */
        private final DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

        public ExpensesAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // simple_list_item_2 provides the text1 and text2 views that bindView fills.
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Goes through getExpense, so the type's description is available for the title.
            Expense expense = getExpense(context, cursor);
            TextView title = (TextView) view.findViewById(android.R.id.text1);
            // Travel is checked first, so a travel claim shows the travel title even when it has a
            // type.
            if (expense.travel) {
                title.setText(R.string.expense_travel);
            } else if (expense.type != null) {
                title.setText(expense.type.description);
            } else {
                title.setText(R.string.expense_type_unknown);
            }

            // For travel, quantity is passed to the distance_km string. Otherwise it is formatted
            // with Locale.US, so 12.5 shows as "12.50" with a point on every device. Parts are
            // separated by two spaces.
            String summary = mDateFormat.format(expense.date) + "  " + (expense.travel
                    ? context.getString(R.string.distance_km, expense.quantity)
                    : String.format(Locale.US, "%.2f", expense.quantity));
            // Drafts (1) get no status text; only sending and failed rows are marked.
            if (expense.syncFlags == 2) {
                summary += "  " + context.getString(R.string.expense_status_sending);
            } else if (expense.syncFlags == 4) {
                summary += "  " + context.getString(R.string.expense_status_failed);
            }
            ((TextView) view.findViewById(android.R.id.text2)).setText(summary);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Reads the whole row into an Expense just to check syncFlags; only the value 2
            // disables the row.
            Cursor cursor = (Cursor) getItem(position);
            return CupboardFactory.cupboard().withCursor(cursor).get(Expense.class).syncFlags != 2;
        }
    }
}
