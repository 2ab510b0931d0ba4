/*
 * Gives leave types their own Parcelable type; the fields and the order they are written to a
 * Parcel both come from Reference.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A leave type as the service lists it; id is the server id, _id the local row.
 */
public class LeaveType extends Reference {

    public LeaveType() {
    }

    public static final Parcelable.Creator<LeaveType> CREATOR = new Parcelable.Creator<LeaveType>() {
        public LeaveType createFromParcel(Parcel in) {
            return new LeaveType(in);
        }

        public LeaveType[] newArray(int size) {
            return new LeaveType[size];
        }
    };

    /**
     * All reading is done by the Reference constructor.
     */
    public LeaveType(Parcel in) {
        super(in);
    }
}
