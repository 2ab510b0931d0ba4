/*
 * Adapter for a list of WkPoulePrediction rows, holding the caller's list by reference;
 * setItemList swaps it without notifying, so the caller must call notifyDataSetChanged. Each row
 * fills five text views from one prediction, reformatting the play time from a UTC timestamp to
 * the device's local zone and falling back to the raw text when parsing fails. Missing score or
 * prediction values leave their cells blank.
 */
package nl.lorbevex.pocket.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.WkPoulePrediction;

/**
 * One row per match: the teams, play time, final score, the user's prediction and its points.
 */
@SuppressLint("SimpleDateFormat")
public class WkPouleAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * May be null; getCount then reports 0, so the list never asks getItem for a row.
	 */
	private List<WkPoulePrediction> mItems;

	/**
	 * Parses in UTC, set in the constructor, while mDateFormat keeps the default zone, so times
	 * are shown in local time.
	 */
	private final SimpleDateFormat mParseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("d MMMM HH:mm");

	public WkPouleAdapter(List<WkPoulePrediction> items, Context context) {
		mItems = items;
		mContext = context;
		mParseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public void setItemList(List<WkPoulePrediction> items) {
		// Does not notify observers; without a following notifyDataSetChanged the list keeps
		// showing the old rows.
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public WkPoulePrediction getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not follow a prediction when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows are reused as they are; every text view is set below on each call, so no
		// text from an earlier row stays behind.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.wkpoule_row, parent, false);
		}
		WkPoulePrediction pred = getItem(position);

		((TextView) view.findViewById(R.id.teams)).setText(mContext.getString(
				R.string.wkpoule_row_teams, pred.home, pred.guest));

		// Same reading as WkPouleListFragment: the "+0000" suffix is dropped and the rest parsed as
		// UTC.
		String playtime = pred.playtime;
		try {
			// e.g. a value ending in T18:00:00+0000 loses the suffix, parses as 18:00 UTC and
			// shows as 20:00 in a UTC+2 zone; on a ParseException the raw value set above is
			// shown.
			playtime = mDateFormat.format(mParseFormat.parse(pred.playtime.replace("+0000", "")));
		} catch (ParseException e) {
		}
		((TextView) view.findViewById(R.id.playtime)).setText(playtime);

		((TextView) view.findViewById(R.id.score)).setText(pred.homescore == null ? ""
				: mContext.getString(R.string.wkpoule_row_score, pred.homescore, pred.guestscore));
		((TextView) view.findViewById(R.id.prediction)).setText(pred.predhome == null ? ""
				: mContext.getString(R.string.wkpoule_row_prediction, pred.predhome, pred.predguest));
		// Not R.id.points: WkPouleActivity looks that id up in the whole list view for the total.
		((TextView) view.findViewById(R.id.pred_points)).setText(mContext.getString(R.string.wkpoule_row_points, pred.points));

		return view;
	}
}
