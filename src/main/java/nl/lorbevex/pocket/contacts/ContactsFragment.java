/*
 * Shows contacts in a list loaded by a CursorLoader from the provider's contact table, and drives
 * that loader from an action bar SearchView. Typing restarts the loader with the text as a name
 * filter limited to favorites. Submitting first tells the host through the contract, then reloads
 * all matching contacts as search results once the next load finishes. The search text and mode
 * survive recreation through the saved state: onActivityCreated replays them on the first load,
 * and onPrepareOptionsMenu re-expands the search view with the text. The customers flag in the
 * arguments adds a customer filter to every query.
 */
package nl.lorbevex.pocket.contacts;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import nl.lorbevex.pocket.BaseListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Contact;

/**
 * Fragment showing a contact list, complete with search through the action bar.
 */
public class ContactsFragment extends BaseListFragment<ContactsFragment.ContactsFragmentContract>
        implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    /**
     * Created on the first finished load and dropped in onDestroyView, so it is null before the
     * first load and after the view is gone.
     */
    private ContactsCursorAdapter mAdapter;
    private MenuItem mSearchActionView;
    /**
     * Keyword of the latest requested load; null means no name filter is applied.
     */
    private String mSearchValue;
    /**
     * Set by a submitted search so the next finished load triggers a second, unrestricted search
     * load. It is cleared once that load is requested.
     */
    private boolean mPrepareSearch;
    /**
     * Mode of the latest load created by onCreateLoader; saved with the state so a restored
     * fragment reloads in the same mode.
     */
    private boolean mShowingSearchResults;
    /**
     * Read from the arguments in onCreate; when true every query is limited to customers.
     */
    private boolean mCustomersOnly;

    public ContactsFragment() {
        // Without this the host never calls onCreateOptionsMenu, and the search item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the list with the list theme applied
        Context themedContext = new ContextThemeWrapper(getActivity(), R.style.Theme_AFASPocket_List);
        LayoutInflater withTheme = LayoutInflater.from(themedContext);
        View view = withTheme.inflate(R.layout.contacts_list, container, false);

        return view;
    }

    /**
     * Updates the current cursor filter, to only include contacts that match the given query.
     * @param filter The search string
     */
    protected void updateFilter(String filter) {
        // Skips the reload when the text is unchanged, for example when onPrepareOptionsMenu puts
        // the restored query back into the view. Editing the text cancels a pending search switch
        // and returns to the favorites view.
        if (!filter.equals(mSearchValue)) {
            mPrepareSearch = false;
            mShowingSearchResults = false;
            requery(filter, false);
        }
    }

    /**
     * Stores the keyword and restarts loader 0, discarding any load in progress; onCreateLoader
     * turns the bundle into the SQL selection.
     */
    private void requery(String filter, boolean searching) {
        mSearchValue = filter;

        Bundle args = new Bundle();
        // The keyword filters the contacts by name.
        args.putString("keyword", filter);

        // If searching is false, only favorite contacts are shown; if true, all matching
        // contacts are shown as search results.
        args.putBoolean("searching", searching);
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Does not restart the loader itself. onLoadFinished sees mPrepareSearch and issues the
     * searching load after the next load completes; the host is told of the query right away.
     */
    protected void performSearch(String filter) {
        mPrepareSearch = true;
        mShowingSearchResults = false;
        mSearchValue = filter;
        getContract().onPerformSearch(filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setFastScrollEnabled(true);
        // The fragment handles its own item clicks and forwards them to the contract.
        getListView().setOnItemClickListener(this);
        getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search view is built with the library's own theme rather than the list theme used
        // for the list.
        SearchView view = new SearchView(new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock));
        view.setQueryHint(getString(R.string.contacts_search_hint));

        // Make the hint text color semi-transparent white.
        AutoCompleteTextView text = (AutoCompleteTextView) view.findViewById(R.id.abs__search_src_text);
        // ARGB value: alpha 0x7F is 127 of 255, about half opacity.
        text.setHintTextColor(0x7FFFFFFF);

        // The list is filtered while typing; submitting performs a search.
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                performSearch(query);
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                updateFilter(newText);
                return false;
            }

        });

        mSearchActionView = menu.add(getString(R.string.search_contacts));
        mSearchActionView
                .setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // Returning true lets the item expand into the search view.
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Closing the search clears the keyword and goes back to the favorites
                        // list with no name filter.
                        requery(null, false);
                        return true;
                    }

                });

        // Shown as a search icon when there is room, expanding into the SearchView when tapped.
        mSearchActionView
                .setTitleCondensed(getString(R.string.search))
                .setIcon(R.drawable.search)
                .setActionView(view)
                .setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW
                                | MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Copied to locals first because expanding the item and setting the query run listener
        // code (updateFilter) that can change these fields before requery uses them.
        String searchValue = mSearchValue;
        boolean showingSearch = mShowingSearchResults;

        // Only a non-empty value with a collapsed view needs restoring; an expanded view already
        // shows its text.
        if (!TextUtils.isEmpty(searchValue) && !mSearchActionView.isActionViewExpanded()) {
            mSearchActionView.expandActionView();
            SearchView sv = (SearchView) mSearchActionView.getActionView();
            // Passing false sets the text without submitting it, so performSearch is not
            // triggered.
            sv.setQuery(searchValue, false);
            requery(searchValue, showingSearch);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mSearchValue = savedInstanceState.getString("value");
            mShowingSearchResults = savedInstanceState.getBoolean("show_results");
        }

        // Requires arguments holding the customers flag, as newInstance sets them; getArguments()
        // returns null for a fragment built without them.
        mCustomersOnly = getArguments().getBoolean("customers");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load uses the restored keyword and mode, or null and false for a new fragment.
        requery(mSearchValue, mShowingSearchResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("value", mSearchValue);
        outState.putBoolean("show_results", mShowingSearchResults);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter and releases its cursor along with the view; the next finished load
        // builds a new adapter.
        setListAdapter(null);
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
        mAdapter = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(PocketContentProvider.getBaseUri(Contact.class));

        // Loads started without a bundle default to the favorites view with no keyword.
        if (args == null) {
            args = new Bundle();
            args.putBoolean("searching", false);
        }

        String query = args.getString("keyword");
        boolean favoritesOnly = !args.getBoolean("searching", false);
        // In demo mode the favorites filter is not applied.
        if (SetupActivity.isDemo(getActivity())) {
            favoritesOnly = false;
        }

        // Recorded here so the flag reflects the mode of the load actually requested.
        mShowingSearchResults = args.getBoolean("searching", false);

        // Joins the active conditions with "and". Example: keyword "an", not searching, not demo,
        // customers only gives name like '%'||?||'%' and favorite = 1 and customer = 1, with the
        // single argument "an". With no keyword, searching and not customers only, the selection
        // is empty and every contact is loaded.
        StringBuilder select = new StringBuilder();
        if (query != null) {
            // The keyword is bound as a parameter and wrapped in % on the SQL side, so it matches
            // anywhere in the name without being pasted into the statement.
            select.append("name like '%'||?||'%'");
        }

        if (favoritesOnly) {
            if (select.length() > 0) {
                select.append(" and ");
            }
            select.append("favorite").append(" = 1");
        }

        if (mCustomersOnly) {
            if (select.length() > 0) {
                select.append(" and ");
            }
            select.append("customer").append(" = 1");
        }

        loader.setSelection(select.toString());
        loader.setSortOrder("sortProperty");

        if (query != null) {
            // Supplied only with a keyword, since only then does the selection hold a placeholder.
            loader.setSelectionArgs(new String[] { query });
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (mAdapter == null) {
            // The adapter watches its cursor for content changes itself.
            mAdapter = new ContactsCursorAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            setListAdapter(mAdapter);
        }

        // Ties the cursor to the contact table's URI so changes reported for it reload the list.
        data.setNotificationUri(getActivity().getContentResolver(), PocketContentProvider.getBaseUri(Contact.class));
        mAdapter.swapCursor(data);

        // Second step of a submitted search: now that a load has finished, restart it with
        // searching set to true to show all matching contacts.
        if (mPrepareSearch) {
            mPrepareSearch = false;
            requery(mSearchValue, true);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Swapping in null releases the old cursor without closing it; the loader owns and closes
        // it.
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter maps the position to a Contact, which is passed to the host.
        getContract().onContactClicked(mAdapter.getItem(pos));
    }

    /*
     * Static constructors
     */

    public static ContactsFragment newInstance(boolean customersOnly) {
        // onCreate reads this flag from the arguments, so fragments need it set as done here.
        Bundle args = new Bundle();
        args.putBoolean("customers", customersOnly);

        ContactsFragment frag = new ContactsFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Implemented by the host; receives clicked contacts and submitted search text.
     */
    public interface ContactsFragmentContract {

        void onContactClicked(Contact contact);

        void onPerformSearch(String query);
    }

}
