/*
 * Adds only Parcelable support to Reference: the fields and their parcel layout come from
 * Reference. The CREATOR makes a value read back from a parcel come out as an IllnessReason.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An illness reason as the service lists it; id is the server id, _id the local row.
 */
public class IllnessReason extends Reference {

    public IllnessReason() {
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
        super(in);
    }
}
