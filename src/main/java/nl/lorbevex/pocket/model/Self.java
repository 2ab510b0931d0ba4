/*
 * Holds the signed in user's profile and builds a display name from whichever name parts are
 * present.
 */
package nl.lorbevex.pocket.model;

import android.text.TextUtils;

/**
 * The signed in user, stored as the single row with _id DEFAULT_ID.
 */
public class Self {
    public static final long DEFAULT_ID = 1L;

    public Long _id;
    public String id;
    public String employment_id;
    public String first_name;
    public String last_name;
    public String employer;
    public String position;

    public Self() {
    }

    public String getFullname() {
        // With no first name the last name is returned as is, even when null; first "A" with an
        // empty last name gives "A".
        if (TextUtils.isEmpty(first_name)) {
            return last_name;
        }
        return TextUtils.isEmpty(last_name) ? first_name : first_name + " " + last_name;
    }
}
