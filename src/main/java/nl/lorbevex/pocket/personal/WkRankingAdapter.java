/*
 * Adapter that shows each WkPouleRanking's ranking text in the platform's single-line list row. It
 * holds the caller's list by reference, counts a null list as empty, and setItemList replaces it
 * without notifying, so the caller must call notifyDataSetChanged.
 */
package nl.lorbevex.pocket.personal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import nl.lorbevex.pocket.model.WkPouleRanking;

/**
 * One row per ranking entry; an entry is a single text from the service, shown as it comes.
 */
public class WkRankingAdapter extends BaseAdapter {
	private final Context mContext;
	private List<WkPouleRanking> mItems;

	public WkRankingAdapter(List<WkPouleRanking> items, Context context) {
		mItems = items;
		mContext = context;
	}

	public void setItemList(List<WkPouleRanking> items) {
		// No observer is notified here; the list redraws only after the caller notifies.
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems == null ? 0 : mItems.size();
	}

	@Override
	public WkPouleRanking getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// The platform's simple_list_item_1 row provides the text1 view used below.
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1,
					parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).ranking);
		return view;
	}
}
