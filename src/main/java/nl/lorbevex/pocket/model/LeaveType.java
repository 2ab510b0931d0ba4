package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leave type as the service lists it; id is the server id, _id the local row.
 */
public class LeaveType implements Parcelable {
    public Long _id;
    public String id;
    public String description;

    public LeaveType() {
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

    public static final Parcelable.Creator<LeaveType> CREATOR = new Parcelable.Creator<LeaveType>() {
        public LeaveType createFromParcel(Parcel in) {
            return new LeaveType(in);
        }

        public LeaveType[] newArray(int size) {
            return new LeaveType[size];
        }
    };

    public LeaveType(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        description = in.readString();
    }
}
