/*
 * Adds only Parcelable support to Reference: the fields and their parcel layout come from
 * Reference. The CREATOR makes an Activity read back from a parcel come out as an Activity.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An activity as the service lists it; id is the server id, _id the local row.
 */
public class Activity extends Reference {

    public Activity() {
    }

    public static final Parcelable.Creator<Activity> CREATOR = new Parcelable.Creator<Activity>() {
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };

    public Activity(Parcel in) {
        super(in);
    }
}
