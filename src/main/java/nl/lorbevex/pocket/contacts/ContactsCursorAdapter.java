/*
 * Binds contact rows from a cursor into list items and lets fast scroll jump by letter. Each row
 * is rebuilt into a Contact with cupboard. An AlphabetIndexer on the sortProperty column is
 * created with the first non-null cursor and is moved to each later cursor in swapCursor.
 */
package nl.lorbevex.pocket.contacts;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.Contact;

/**
 * Adapter for showing {@link Contact} data from a cursor.
 */
public class ContactsCursorAdapter extends CursorAdapter
	implements SectionIndexer {
    private final int mIconPadding;
    /**
     * Null until a cursor is available; until then the SectionIndexer methods return position and
     * section 0 and no sections.
     */
    private AlphabetIndexer mSectionIndexer;

    public ContactsCursorAdapter(Context context, Cursor c,
	    int flags) {
	super(context, c, flags);
	mIconPadding = context.getResources().getDimensionPixelSize(
		R.dimen.contacts_icon_padding);
	if (c != null) {
	    // The sections are a space followed by A to Z, 27 in all; the cursor must have a
	    // sortProperty column or getColumnIndexOrThrow throws.
	    mSectionIndexer = new AlphabetIndexer(c, c
		    .getColumnIndexOrThrow("sortProperty"),
		    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}
    }

    @Override
    public Contact getItem(int position) {
	Cursor cursor = (Cursor) super.getItem(position);
	return cupboard().withCursor(cursor).get(Contact.class);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
	Contact contact = cupboard().withCursor(cursor).get(Contact.class);
	// The row layout's root view must be a TextView for this cast to succeed.
	TextView tv = (TextView) view;
	tv.setText(contact.getDisplayName());
	// Four icons in all: person or other type, each in a favorited and a regular variant.
	if (Contact.TYPE_PERSON.equals(contact.type)) {
	    int id = contact.favorite ? R.drawable.contact_small_favorited
		    : R.drawable.contact_small;
	    tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
		    .getDrawable(id), null, null, null);
	} else {
	    int id = contact.favorite ? R.drawable.organisation_small_favorited
		    : R.drawable.organisation_small;
	    tv.setCompoundDrawablesWithIntrinsicBounds(context.getResources()
		    .getDrawable(id), null, null, null);
	}
	tv.setCompoundDrawablePadding(mIconPadding);
    }

    @Override
    public View newView(Context context, Cursor cursor,
	    ViewGroup parent) {
	return LayoutInflater.from(context).inflate(R.layout.contacts_row,
		parent, false);
    }

    @Override
    public int getPositionForSection(int section) {
	return mSectionIndexer != null ? mSectionIndexer
		.getPositionForSection(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
	return mSectionIndexer != null ? mSectionIndexer
		.getSectionForPosition(position) : 0;
    }

    @Override
    public Object[] getSections() {
	return mSectionIndexer != null ? mSectionIndexer.getSections() : null;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
	// An existing indexer follows the new cursor; otherwise one is created the first time a
	// non-null cursor arrives, which covers adapters built with a null cursor.
	if (mSectionIndexer != null) {
	    mSectionIndexer.setCursor(newCursor);
	} else if (newCursor != null) {
	    mSectionIndexer = new AlphabetIndexer(newCursor,
		    newCursor.getColumnIndexOrThrow("sortProperty"),
		    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}
	return super.swapCursor(newCursor);
    }

}
