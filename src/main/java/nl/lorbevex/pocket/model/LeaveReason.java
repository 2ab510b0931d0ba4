package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leave reason as the service lists it; id is the server id, _id the local row.
 */
public class LeaveReason implements Parcelable {
    public Long _id;
    public String id;
    public String description;

    public LeaveReason() {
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

    public static final Parcelable.Creator<LeaveReason> CREATOR = new Parcelable.Creator<LeaveReason>() {
        public LeaveReason createFromParcel(Parcel in) {
            return new LeaveReason(in);
        }

        public LeaveReason[] newArray(int size) {
            return new LeaveReason[size];
        }
    };

    public LeaveReason(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        description = in.readString();
    }
}
