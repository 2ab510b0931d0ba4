/*
 * Lists predictions under a ranking button and passes every user action to the host through
 * WkPouleListFragmentContract. The adapter is created empty when the view is made, and on each
 * onStart it is given to the host, which fills it. A click on a prediction is passed on only when
 * its playtime parses and falls after the moment one day before now.
 */
package nl.lorbevex.pocket.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import nl.lorbevex.pocket.BaseListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.WkPoulePrediction;

/**
 * Fragment for showing a list of predictions.
 */
public class WkPouleListFragment extends
		BaseListFragment<WkPouleListFragment.WkPouleListFragmentContract>
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/** The predictions. */
	private WkPouleAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wkpoule_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageButton rankingButton = (ImageButton) getView().findViewById(
				R.id.rankingbut);
		rankingButton.setOnClickListener(this);

		// The adapter starts with a null list; the host fills it later in onRefresh.
		mAdapter = new WkPouleAdapter(null, getActivity());
		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start asks the host for a fresh load into the same adapter.
		getContract().onRefresh(mAdapter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		WkPoulePrediction pred = mAdapter.getItem(position);

		// The pattern has no zone, so the "+0000" suffix is removed before parsing and the rest is
		// read as UTC.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date date = null;
		try
		{
			// For example, "2014-06-12T20:00:00+0000" becomes "2014-06-12T20:00:00" and is read as
			// UTC. A string that fails to parse leaves date null, and the click is ignored.
			date = df.parse(pred.playtime.replace("+0000", ""));
		}
		catch (ParseException ex)
		{
		}

		// Calculate the date/time now - 1 day
		Calendar c = Calendar.getInstance();

		// The cutoff is one calendar day before now. A match played 23 hours ago still opens; one
		// played 25 hours ago does not.
		c.add(Calendar.DATE, -1);

		if (date != null && date.after(c.getTime())) {
			getContract().onWkPouleClicked(pred);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rankingbut:
			getContract().onShowRanking();
			break;

		default:
			break;
 		}
	}

	/**
	 * Implemented by the host activity; getContract returns it to the fragment.
	 */
	public interface WkPouleListFragmentContract  {
		/**
		 * Called when the user clicks on a prediction.
		 * 
		 * @param prediction
		 *            The prediction.
		 */
		void onWkPouleClicked(WkPoulePrediction prediction);

		void onShowRanking();

		void onRefresh(WkPouleAdapter adapter);
	}
}
