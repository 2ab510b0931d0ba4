/*
 * Holds one prediction for a game: the teams, the actual and predicted scores, the play time and
 * the earned points. It can travel between Android components as a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in exactly the same order, with playtime third, and
 * CREATOR rebuilds instances through that constructor.
 */
package nl.lorbevex.pocket.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a single prediction for a WK game
 */
public class WkPoulePrediction implements Parcelable {
    public String predid;
    public Long gameid;
    public String home;
    public String guest;

    public String homescore;
    public String guestscore;

    public String predhome;
    public String predguest;
    public String playtime;

    public WkPoulePrediction() {
    }

    //Points for this prediction
    public int points;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(predid);
        // writeLong unboxes gameid, so it must be non-null when the object is parceled.
        out.writeLong(gameid);
        out.writeString(playtime);
        out.writeString(home);
        out.writeString(guest);
        out.writeString(homescore);
        out.writeString(guestscore);
        out.writeString(predhome);
        out.writeString(predguest);
        out.writeInt(points);
    }

    public static final Parcelable.Creator<WkPoulePrediction> CREATOR
        = new Parcelable.Creator<WkPoulePrediction>() {
        public WkPoulePrediction createFromParcel(Parcel in) {
            return new WkPoulePrediction(in);
        }

        public WkPoulePrediction[] newArray(int size) {
            return new WkPoulePrediction[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; changing either method alone shifts
     * every later field.
     */
    public WkPoulePrediction(Parcel in) {
        predid = in.readString();
        gameid = in.readLong();
        playtime = in.readString();
        home = in.readString();
        guest = in.readString();
        homescore = in.readString();
        guestscore = in.readString();
        predhome = in.readString();
        predguest = in.readString();
        points = in.readInt();
    }
}
