/*
 * Shows the ranking list. When its view is created it makes an empty adapter, asks the host to
 * fill it through the contract, and attaches it to the list.
 */
package nl.lorbevex.pocket.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.lorbevex.pocket.BaseListFragment;
import nl.lorbevex.pocket.R;

/**
 * Fragment for showing the ranking list.
 */
public class WkRankingListFragment extends
		BaseListFragment<WkRankingListFragment.WkRankingListFragmentContract> {

	/** The ranking entries. */
	private WkRankingAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wkranking_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new WkRankingAdapter(null, getActivity());
		// The load is requested before the adapter is attached. Results come later on the main
		// thread, after setAdapter on the next line has run.
		getContract().onRefresh(mAdapter);
		getListView().setAdapter(mAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public interface WkRankingListFragmentContract {
		void onRefresh(WkRankingAdapter adapter);
	}
}
