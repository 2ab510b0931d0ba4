/*
 * Queries all rows of a Reference type through the provider with Cupboard and shows their
 * descriptions as a dialog list. The row the user taps goes to the listener.
 */
package nl.lorbevex.pocket.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Reference;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Lets the user pick one row of a Reference table from a dialog listing the descriptions.
 */
public class ReferencePicker {

	public interface OnPickListener<T extends Reference> {
		public void onPick(T row);
	}

	/**
	 * Shows the rows of type in the given order (null for the table's own) under title; the
	 * chosen row goes to listener.
	 */
	public static <T extends Reference> void pick(Context context, Class<T> type, String order,
			int title, final OnPickListener<T> listener) {
		// The query runs on the calling thread and finishes before the dialog opens.
		final List<T> rows = CupboardFactory.cupboard().withContext(context)
				.query(PocketContentProvider.getBaseUri(type), type).orderBy(order).list();
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = rows.get(i).description;
		}
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped list position, and names was filled in the same
						// order as rows, so it picks the matching row.
						listener.onPick(rows.get(which));
					}
				}).show();
	}
}
