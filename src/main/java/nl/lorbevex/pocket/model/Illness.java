/*
 * A sick report passed between screens as a parcel. Both dates go through ParcelHelper, and the
 * reason is a nested parcelable that may be null. writeToParcel and the Parcel constructor handle
 * the fields in the same order, which any new field must keep.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.lorbevex.pocket.util.ParcelHelper;

/**
 * A sick report to be submitted; not stored.
 */
public class Illness implements Parcelable {
    public Date start_time;
    public Date end_time;
    public IllnessReason reason;
    public String comment;

    public Illness() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor: start, end, reason, comment.
        ParcelHelper.parcel(start_time, out);
        ParcelHelper.parcel(end_time, out);
        out.writeParcelable(reason, flags);
        out.writeString(comment);
    }

    public static final Parcelable.Creator<Illness> CREATOR = new Parcelable.Creator<Illness>() {
        public Illness createFromParcel(Parcel in) {
            return new Illness(in);
        }

        public Illness[] newArray(int size) {
            return new Illness[size];
        }
    };

    public Illness(Parcel in) {
        // Reads in the same order writeToParcel writes.
        start_time = ParcelHelper.unparcel(in);
        end_time = ParcelHelper.unparcel(in);
        reason = in.readParcelable(IllnessReason.class.getClassLoader());
        comment = in.readString();
    }
}
