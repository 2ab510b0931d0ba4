/*
 * Shows the user's predictions in one list fragment and answers that fragment's calls through its
 * contract: load the list, open the ranking, or open one prediction. onRefresh fetches the
 * predictions from PocketServiceClient on a background thread. On the main thread it then adds up
 * their points, writes the total into the fragment's points view and hands the list to the
 * adapter. The running task is kept in mListTask so that a new refresh or onDestroy can cancel it.
 */
package nl.lorbevex.pocket.personal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Date;
import java.util.List;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.WkPoulePrediction;
import nl.lorbevex.pocket.net.PocketServiceClient;

public class WkPouleActivity extends BaseActivity implements
		WkPouleListFragment.WkPouleListFragmentContract {
	private MenuItem mListMenu;

	private MenuItem mCalendarMenu;

	private boolean mListMode;

	/** The selected date. */
	private Date mSelectedDate = new Date();

	/** The predictions loading task. */
	private AsyncTask<String, Void, List<WkPoulePrediction>> mListTask;

	private WkPouleListFragment mFragment;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.single_fragment);

		// Added only on a fresh start; after recreation the fragment manager restores it.
		if (state == null) {
			mFragment = new WkPouleListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.single_fragment, mFragment).commit();
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up here. This keeps mFragment pointing at the live instance that onStart and
			// onPostExecute use.
			mFragment = (WkPouleListFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment);
		}

		getSherlock().setProgressBarIndeterminateVisibility(false);

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		updateTitle(mFragment);
	}

	@Override
	public void onShowRanking() {
		Intent intent = new Intent(this, WkRankingActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Calls the fragment's onStart directly, and that call goes back into onRefresh through
		// the contract.
		mFragment.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The fragment's view is gone, so a running load must not finish into it.
		if (mListTask != null) {
			mListTask.cancel(true);
		}
	}

	@Override
	public void onRefresh(final WkPouleAdapter adapter) {
		// Only the latest load is kept, so that onDestroy can cancel it.
		if (mListTask != null) {
			mListTask.cancel(true);
		}
		mListTask = new AsyncTask<String, Void, List<WkPoulePrediction>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getSherlock().setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected List<WkPoulePrediction> doInBackground(String... params) {
				List<WkPoulePrediction> result = null;
				final PocketServiceClient serviceClient = PocketServiceClient
						.create(getApplicationContext());
				if (serviceClient != null) {
					try {
						// Any exception leaves result null, so onPostExecute shows 0 points and
						// hands null to the adapter.
						result = serviceClient.getWkPoule();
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
			protected void onPostExecute(List<WkPoulePrediction> result) {
				super.onPostExecute(result);
				getSherlock().setProgressBarIndeterminateVisibility(false);

				// Points are summed over every prediction: values 3, 0 and 1 give 4, and a null or
				// empty list gives 0.
				int points = 0;
				if (result != null) {
					for (int i = 0; i < result.size(); i++) {
						points += result.get(i).points;
					}
				}

				// The total is written into the points view in the fragment's own layout, not the
				// activity's.
				TextView pointV = (TextView) mFragment.getView().findViewById(
						R.id.points);
				pointV.setText(String.valueOf(points));

				adapter.setItemList(result);
				adapter.notifyDataSetChanged();

			}
		};


		mListTask.execute();
	}

	@Override
	public void onWkPouleClicked(WkPoulePrediction prediction) {
		Intent controllerIntent = new Intent(this, BookWkPouleActivity.class);
		// The prediction travels as the extra "prediction", so this putExtra overload needs
		// WkPoulePrediction to be Parcelable or Serializable.
		controllerIntent.putExtra("prediction", prediction);
		startActivity(controllerIntent);
	}
}
