/*
 * Holds one booking of hours and moves it between screens as a Parcel. Quantity is kept as
 * fractional hours, set from and read back as whole hours and minutes. The date is sent as a
 * day-only ISO string.
 */
package nl.lorbevex.pocket.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

import nl.lorbevex.pocket.util.ParcelHelper;

/**
 * Hours booked on one day for an activity and project. syncFlags: 1 draft, 2 sending, 4 failed,
 * 8 from server.
 */
public class Timesheet implements Parcelable {
    public Long _id;
    public Date date;
    /** Hours, e.g. 1.5 for an hour and a half. */
    public float quantity;
    /** Stored as the activity's _id. */
    public Activity activity;
    /** Server id of the activity, only as the service sends it. */
    public String activity_id;
    public String project_id;
    public String comments;
    /** PNG of the customer's signature, if any. */
    public byte[] signature;
    public int syncFlags;

    public Timesheet() {
    }

    public void setQuantity(int hours, int minutes) {
        // Minutes become a fraction of an hour: 2 h 15 min gives 2 + 15/60 = 2.25.
        quantity = hours + minutes / 60f;
    }

    public int getHours() {
        // Rounding to whole minutes first keeps float error from losing a minute: 2.25 gives 135
        // minutes, which is 2 hours.
        return Math.round(quantity * 60) / 60;
    }

    public int getMinutes() {
        // Remainder of the same rounded minutes: 135 % 60 = 15.
        return Math.round(quantity * 60) % 60;
    }

    /**
     * The booked day (in local time) as midnight UTC, in the form of Dates.getIsoDate, so the day
     * does not shift with the time zone.
     */
    @SuppressLint("SimpleDateFormat")
    public String getIsoDate() {
        // Only year, month and day come from date, in the default zone; the time and zone are
        // fixed text in the pattern.
        return new SimpleDateFormat("yyyy-MM-dd'T00:00:00GMT+00:00'").format(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads the fields in exactly this order, so a new field must be
        // added to both.
        out.writeValue(_id);
        ParcelHelper.parcel(date, out);
        out.writeFloat(quantity);
        out.writeParcelable(activity, flags);
        out.writeString(activity_id);
        out.writeString(project_id);
        out.writeString(comments);
        out.writeByteArray(signature);
        out.writeInt(syncFlags);
    }

    public static final Parcelable.Creator<Timesheet> CREATOR = new Parcelable.Creator<Timesheet>() {
        public Timesheet createFromParcel(Parcel in) {
            return new Timesheet(in);
        }

        public Timesheet[] newArray(int size) {
            return new Timesheet[size];
        }
    };

    public Timesheet(Parcel in) {
        _id = (Long) in.readValue(Long.class.getClassLoader());
        date = ParcelHelper.unparcel(in);
        quantity = in.readFloat();
        activity = in.readParcelable(Activity.class.getClassLoader());
        activity_id = in.readString();
        project_id = in.readString();
        comments = in.readString();
        // A null signature written with writeByteArray comes back as null here.
        signature = in.createByteArray();
        syncFlags = in.readInt();
    }
}
