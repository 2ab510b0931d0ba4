/*
 * A leave of the user, passed between screens as a parcel. It holds its period, its type and
 * reason as objects, and the server ids as raw strings. setAllDay widens the period to whole days
 * with the Dates helpers. writeToParcel and the Parcel constructor handle the fields in one fixed
 * order.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.lorbevex.pocket.util.Dates;
import nl.lorbevex.pocket.util.ParcelHelper;

/**
 * A leave of the user. syncFlags: 1 draft, 2 sending, 4 failed, 8 from server.
 */
public class Leave implements Parcelable {
    public Long _id;
    public Date start_time;
    public Date end_time;
    /** Stored as the type's _id. */
    public LeaveType type;
    /** Stored as the reason's _id; optional. */
    public LeaveReason reason;
    /** Server ids, only as the service sends them. */
    public String leave_type_id;
    public String leave_reason_id;
    /** Approval state from the server, used as the status icon level. */
    public int status_code;
    public boolean allDay;
    public int syncFlags;

    public Leave() {
    }

    /**
     * Spans whole days: from midnight of the start day to midnight after the end day. Call it
     * once per chosen pair of days.
     */
    public void setAllDay() {
        // Example: a start day at 10:00 and an end day at 15:00 become midnight of the start day
        // and midnight after the end day. This method does not set allDay; that flag is kept
        // separately.
        start_time = Dates.midnight(start_time);
        end_time = Dates.nextMidnight(end_time);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor.
        out.writeValue(_id);
        ParcelHelper.parcel(start_time, out);
        ParcelHelper.parcel(end_time, out);
        // Type and reason are nested parcelables; the reason may be null since it is optional.
        out.writeParcelable(type, flags);
        out.writeParcelable(reason, flags);
        out.writeString(leave_type_id);
        out.writeString(leave_reason_id);
        out.writeInt(status_code);
        // The boolean is written as 1 or 0 and read back as "== 1".
        out.writeInt(allDay ? 1 : 0);
        out.writeInt(syncFlags);
    }

    public static final Parcelable.Creator<Leave> CREATOR = new Parcelable.Creator<Leave>() {
        public Leave createFromParcel(Parcel in) {
            return new Leave(in);
        }

        public Leave[] newArray(int size) {
            return new Leave[size];
        }
    };

    public Leave(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a new field has to be added in the same
        // place in both.
        _id = (Long) in.readValue(Long.class.getClassLoader());
        start_time = ParcelHelper.unparcel(in);
        end_time = ParcelHelper.unparcel(in);
        type = in.readParcelable(LeaveType.class.getClassLoader());
        reason = in.readParcelable(LeaveReason.class.getClassLoader());
        leave_type_id = in.readString();
        leave_reason_id = in.readString();
        status_code = in.readInt();
        allDay = in.readInt() == 1;
        syncFlags = in.readInt();
    }
}
