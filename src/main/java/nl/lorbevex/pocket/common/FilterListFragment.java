package nl.lorbevex.pocket.common;

import android.view.ContextThemeWrapper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnActionExpandListener;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.SearchView.OnQueryTextListener;

import nl.lorbevex.pocket.BaseListFragment;
import nl.lorbevex.pocket.R;

/**
 * Base class for fragments with a list that can be filtered through a search
 * view in the action bar.
 */
public abstract class FilterListFragment<T> extends BaseListFragment<T> {

	/**
	 * Needed so that onCreateOptionsMenu is called and the search item gets added.
	 */
	public FilterListFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The themed wrapper gives the SearchView Sherlock's styling whatever the activity theme
		// is.
		final SearchView searchView = new SearchView(
				new ContextThemeWrapper(getActivity(), R.style.Theme_Sherlock));
		searchView.setQueryHint(getString(getSearchHint()));

		// Change the hint text color through the internal search text view
		AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView
				.findViewById(R.id.abs__search_src_text);
		searchTextView.setHintTextColor(0x7FFFFFFF); // semi-transparent white
		searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		final MenuItem searchActionView = menu.add(getString(getSearchTitle()));
		searchActionView.setOnActionExpandListener(new OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search clears the filter, so subclasses must treat null as "show
				// everything".
				filter(null);
				return true;
			}
		});
		// COLLAPSE_ACTION_VIEW shows only the icon until it is tapped, then expands into the
		// SearchView.
		searchActionView.setTitleCondensed(getString(R.string.search)).setIcon(R.drawable.search)
				.setActionView(searchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchView.setOnQueryTextListener(new OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Filtering already happens on every keystroke, so submitting only closes the
				// search view.
				searchActionView.collapseActionView();
				return false;
			}

			@Override
			public boolean onQueryTextChange(String filter) {
				filter(filter);
				return false;
			}
		});
	}

	/**
	 * Return the string resource that will be used for the search title.
	 * 
	 */
	protected int getSearchTitle() {
		return R.string.search;
	}

	/**
	 * Return the string resource that will be used for the search hint.
	 * 
	 */
	protected int getSearchHint() {
		return R.string.search;
	}

	/**
	 * Filter the list based on the contents of the filter parameter.
	 */
	protected abstract void filter(String filter);
}
