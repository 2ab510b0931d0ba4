package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An expense type as the service lists it; id is the server id, _id the local row.
 */
public class ExpenseType implements Parcelable {
    public Long _id;
    public String id;
    public String description;

    public ExpenseType() {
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

    public static final Parcelable.Creator<ExpenseType> CREATOR = new Parcelable.Creator<ExpenseType>() {
        public ExpenseType createFromParcel(Parcel in) {
            return new ExpenseType(in);
        }

        public ExpenseType[] newArray(int size) {
            return new ExpenseType[size];
        }
    };

    public ExpenseType(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        description = in.readString();
    }
}
