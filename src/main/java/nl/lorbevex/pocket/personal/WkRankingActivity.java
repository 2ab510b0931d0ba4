/*
 * Shows the pool ranking in a single list fragment. When the fragment asks through onRefresh, the
 * ranking is fetched from PocketServiceClient on a background thread, and the adapter is filled on
 * the main thread. The activity's progress indicator is on while a load runs and off when it
 * finishes or is cancelled.
 */
package nl.lorbevex.pocket.personal;

import android.os.AsyncTask;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.List;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.WkPouleRanking;
import nl.lorbevex.pocket.net.PocketServiceClient;

public class WkRankingActivity extends BaseActivity implements
		WkRankingListFragment.WkRankingListFragmentContract {
	private MenuItem mListMenu;

	private MenuItem mCalendarMenu;

	private boolean mListMode;

	/** The selected date. */
	private Date mSelectedDate = new Date();

	/** The ranking loading task. */
	private AsyncTask<String, Void, List<WkPouleRanking>> mListTask;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.single_fragment);

		// Added only on a fresh start; after recreation the fragment manager restores it.
		WkRankingListFragment fragment;
		if (state == null) {
			fragment = new WkRankingListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.single_fragment, fragment).commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up here instead of being added again.
			fragment = (WkRankingListFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment);
		}

		getSherlock().setProgressBarIndeterminateVisibility(false);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		updateTitle(fragment);
	}

	@Override
	public void onRefresh(final WkRankingAdapter adapter) {
		// Each call builds a new task, and mListTask always refers to the newest one.
		mListTask = new AsyncTask<String, Void, List<WkPouleRanking>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getSherlock().setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected List<WkPouleRanking> doInBackground(String... params) {
				List<WkPouleRanking> result = null;
				final PocketServiceClient serviceClient = PocketServiceClient
						.create(getApplicationContext());
				if (serviceClient != null) {
					try {
						// Any exception is swallowed and result stays null, and that null is
						// handed to the adapter.
						result = serviceClient.getWkRanking();
					} catch (Exception e) {
					}
				}
				return result;
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				getSherlock().setProgressBarIndeterminateVisibility(false);
			}

			@Override
			protected void onPostExecute(List<WkPouleRanking> result) {
				super.onPostExecute(result);
				getSherlock().setProgressBarIndeterminateVisibility(false);
				// Runs on the main thread, so the adapter can be updated and refreshed here.
				adapter.setItemList(result);
				adapter.notifyDataSetChanged();
			}
		};


		mListTask.execute();
	}
}
