package nl.lorbevex.pocket.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.qbusict.cupboard.CupboardFactory;

public class Models {
    /** Generate a cursor for a list of models. */
    @SuppressWarnings("unchecked")
    public static <T> Cursor asCursor(Class<T> clz, List<T> entities) {
        // With no entities no columns can be derived, so only an _id column is given.
        if (entities.isEmpty()) {
            /* There are no entities. Empty result set. */
            return new MatrixCursor(new String[] { "_id" });
        }

        /* Transform to content values to set the rows. */
        List<ContentValues> values = new ArrayList<>(entities.size());

        /* And gather a set of all columns that are found. */
        Set<String> columns = new HashSet<>(50);

        /* Fill up content values and columns. */
        for (T entity : entities) {
            ContentValues v = CupboardFactory.cupboard().withEntity(clz).toContentValues(entity);
            for (Map.Entry<String, Object> entry : v.valueSet()) {
                columns.add(entry.getKey());
            }
            values.add(v);
        }

        /* Set all columns. Transform to array. */
        String[] cols = columns.toArray(new String[columns.size()]);
        Cursor res = new MatrixCursor(cols, values.size());

        /* Done. Make rows. */
        for (ContentValues v : values) {
            /* Make one row. */
            List<Object> row = new ArrayList<>(cols.length);
            for (String col : cols) {
                // An entity without this column gets null here.
                row.add(v.get(col));
            }

            ((MatrixCursor)res).addRow(row);
        }

        return res;
    }
}
