/*
 * Shows every stored expense type in a one-line list sorted by description, and hands the tapped
 * row, read back into an ExpenseType, to the host through the contract. This class supplies only
 * the adapter, the loader query and the click handling; the base class wires them together.
 */
package nl.lorbevex.pocket.expenses;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AdapterView;

import nl.lorbevex.pocket.BaseCursorListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Lists the expense types by description and hands the tapped one to the host.
 */
public class ExpenseTypesFragment extends BaseCursorListFragment<ExpenseTypesFragment.ExpenseTypesFragmentContract, SimpleCursorAdapter> {

    public interface ExpenseTypesFragmentContract {
        public void onExpenseTypeSelected(ExpenseType item);
    }

    public ExpenseTypesFragment() {
        // Arguments are set in the constructor because a fragment's arguments can only be set
        // before it is attached.
        setArguments(new Bundle());
        setTitle(R.string.expense_types_title);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The adapter starts without a cursor and shows nothing until the loader delivers one;
        // only the description column is bound, to text1.
        return new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
                new String[] { "description" }, new int[] { android.R.id.text1 }, 0);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads all columns of every expense type with no selection, sorted by description so the
        // list is alphabetical.
        return new CursorLoader(getActivity(), PocketContentProvider.getBaseUri(ExpenseType.class),
                null, null, null, "description");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the adapter's cursor moved to the tapped row, so Cupboard reads exactly
        // that row, including its _id.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        getContract().onExpenseTypeSelected(CupboardFactory.cupboard().withCursor(cursor).get(ExpenseType.class));
    }
}
