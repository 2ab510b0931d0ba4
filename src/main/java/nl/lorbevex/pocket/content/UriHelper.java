/*
 * Builds collection URIs from Cupboard table names and maps incoming URIs back to a model class.
 * The UriMatcher is built lazily on the first match from the classes added so far, giving class i
 * the codes 2i and 2i + 1. The parity of a code tells a collection from an item, and halving the
 * code gives the class index.
 */
package nl.lorbevex.pocket.content;

import android.content.UriMatcher;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * Maps model classes to provider URIs: content://AUTHORITY/TABLE for the collection and
 * content://AUTHORITY/TABLE/ID for one row, TABLE being Cupboard's table name for the class.
 */
public class UriHelper {

    private final String mAuthority;
    private final List<Class<?>> mClasses = new ArrayList<Class<?>>();
    /**
     * Built on the first match and never rebuilt, so add calls must come before that.
     */
    private UriMatcher mMatcher;

    public UriHelper(String authority) {
        mAuthority = authority;
    }

    /**
     * Classes may be added before they are registered with Cupboard; table names are looked up
     * on first use.
     */
    public void add(Class<?> clz) {
        mClasses.add(clz);
    }

    public Uri getClassUri(Class<?> clz) {
        return Uri.parse("content://" + mAuthority + "/" + CupboardFactory.cupboard().getTable(clz));
    }

    public boolean matches(Uri uri) {
        return match(uri) != UriMatcher.NO_MATCH;
    }

    public boolean isCollection(Uri uri) {
        // Example: item code 5 is odd, so it is not a collection, and 5 / 2 = 2 picks the third
        // class.
        return match(uri) % 2 == 0;
    }

    public Class<?> getMatchedClass(Uri uri) {
        // Call only for a URI for which matches() is true.
        return mClasses.get(match(uri) / 2);
    }

    /**
     * Class number i matches code 2i for its collection and 2i + 1 for an item.
     */
    private synchronized int match(Uri uri) {
        // match is synchronized, so two threads cannot build the matcher at once.
        if (mMatcher == null) {
            mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            for (int i = 0; i < mClasses.size(); i++) {
                String table = CupboardFactory.cupboard().getTable(mClasses.get(i));
                mMatcher.addURI(mAuthority, table, i * 2);
                // # matches only a numeric path segment, so TABLE/abc matches neither code.
                mMatcher.addURI(mAuthority, table + "/#", i * 2 + 1);
            }
        }
        return mMatcher.match(uri);
    }
}
