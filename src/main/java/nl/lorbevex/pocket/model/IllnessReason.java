package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An illness reason as the service lists it; id is the server id, _id the local row.
 */
public class IllnessReason implements Parcelable {
    public Long _id;
    public String id;
    public String description;

    public IllnessReason() {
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

    public static final Parcelable.Creator<IllnessReason> CREATOR = new Parcelable.Creator<IllnessReason>() {
        public IllnessReason createFromParcel(Parcel in) {
            return new IllnessReason(in);
        }

        public IllnessReason[] newArray(int size) {
            return new IllnessReason[size];
        }
    };

    public IllnessReason(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        description = in.readString();
    }
}
