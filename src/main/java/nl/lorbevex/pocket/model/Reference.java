/*
 * Shared base of the lookup rows the service lists: it holds the local row id, server id and
 * description, and each subclass reads them back through the protected constructor.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A row of a list the service keeps (activities, expense types, illness and leave reasons, leave
 * types); id is the server id, _id the local row. Each subclass is its own table.
 */
public abstract class Reference implements Parcelable {
    public Long _id;
    public String id;
    public String description;

    protected Reference() {
    }

    protected Reference(Parcel in) {
        // writeValue and readValue keep a null _id, as a row not yet stored has.
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        description = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(_id);
        out.writeString(id);
        out.writeString(description);
    }
}
