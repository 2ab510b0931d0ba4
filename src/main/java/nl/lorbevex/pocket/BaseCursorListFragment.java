/*
 * Shows rows from a cursor in a list. onCreate builds the adapter once through createAdapter, and
 * onActivityCreated starts loader 0 with this fragment as its callbacks. Each finished cursor is
 * swapped into that adapter, and a reset swaps in null so the adapter drops the old cursor. Clicks
 * on the list's items go to onItemClick, which subclasses override.
 */
package nl.lorbevex.pocket;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;

/**
 * List fragment backed by a cursor adapter that loader 0 fills. Subclasses create the loader and
 * the adapter; the adapter is made once in onCreate and kept across view recreation.
 */
public abstract class BaseCursorListFragment<T, A extends CursorAdapter> extends BaseListFragment<T>
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Created in onCreate and kept for the fragment's life, so it is non-null in every later
     * callback here.
     */
    protected A mAdapter;

    protected abstract A createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = createAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set in onViewCreated because the list view is recreated with the fragment's view, while
        // the adapter is not.
        getListView().setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader 0 across recreation and delivers its last cursor
        // again instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The provider's cursors carry no notification URI; the loader's URI makes changes under
        // it reload the list.
        if (loader instanceof CursorLoader) {
            cursor.setNotificationUri(getActivity().getContentResolver(),
                    ((CursorLoader) loader).getUri());
        }
        // The adapter takes the new cursor in place of the old one, so the list redraws from it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is about to become unusable, so null makes the adapter let go of the
        // cursor first.
        mAdapter.swapCursor(null);
    }

    /**
     * Rows do nothing unless a subclass overrides this.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
