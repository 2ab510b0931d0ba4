/*
 * Adds only Parcelable support to Reference: the fields and their parcel layout come from
 * Reference. The CREATOR makes a value read back from a parcel come out as an ExpenseType.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An expense type as the service lists it; id is the server id, _id the local row.
 */
public class ExpenseType extends Reference {

    public ExpenseType() {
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
        super(in);
    }
}
