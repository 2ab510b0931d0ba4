/*
 * Stores a nullable Date in a Parcel as a single long and restores it, so reads must follow the
 * same order as writes.
 */
package nl.lorbevex.pocket.util;

import android.os.Parcel;

import java.util.Date;

public class ParcelHelper {
    /** Marker value written in place of a null date. */
    private static final long DATE_NULL = Long.MIN_VALUE;

    public static void parcel(Date value, Parcel dest) {
        if (value == null) {
            dest.writeLong(DATE_NULL);
        } else {
            dest.writeLong(value.getTime());
        }
    }

    public static Date unparcel(Parcel in) {
        long time = in.readLong();
        // A date whose time is exactly Long.MIN_VALUE also reads back as null.
        if (time == DATE_NULL) {
            return null;
        }
        return new Date(time);
    }
}
