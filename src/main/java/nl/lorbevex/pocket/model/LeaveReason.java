/*
 * Gives leave reasons their own Parcelable type on top of Reference, so they can be passed in
 * bundles and intents.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leave reason as the service lists it; id is the server id, _id the local row.
 */
public class LeaveReason extends Reference {

    public LeaveReason() {
    }

    public static final Parcelable.Creator<LeaveReason> CREATOR = new Parcelable.Creator<LeaveReason>() {
        public LeaveReason createFromParcel(Parcel in) {
            return new LeaveReason(in);
        }

        public LeaveReason[] newArray(int size) {
            return new LeaveReason[size];
        }
    };

    /**
     * Reads the fields back in the order Reference writes them.
     */
    public LeaveReason(Parcel in) {
        super(in);
    }
}
