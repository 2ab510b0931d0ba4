/*
 * Carries a chosen project and its client between screens as a Parcel. writeToParcel and the
 * Parcel constructor must keep the same field order: id, then name, then client.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A project of a client, as the service lists it; client is set when the user picks it.
 */
public class Project implements Parcelable {
    public String project_id;
    public String project_name;
    public Contact client;

    public Project() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(project_id);
        out.writeString(project_name);
        out.writeParcelable(client, flags);
    }

    public static final Parcelable.Creator<Project> CREATOR = new Parcelable.Creator<Project>() {
        public Project createFromParcel(Parcel in) {
            return new Project(in);
        }

        public Project[] newArray(int size) {
            return new Project[size];
        }
    };

    public Project(Parcel in) {
        project_id = in.readString();
        project_name = in.readString();
        // The client is a nested Parcelable, read back with Contact's class loader; a null client
        // is written as null and read back as null.
        client = in.readParcelable(Contact.class.getClassLoader());
    }
}
