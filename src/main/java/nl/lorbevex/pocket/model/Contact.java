/*
 * Holds one contact as public fields, with helpers for the sort key and the address. join() skips
 * empty parts, so the formatted and navigation addresses never contain stray separators.
 * writeToParcel and the Parcel constructor handle the fields in one fixed order that must stay the
 * same in both.
 */
package nl.lorbevex.pocket.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * A person or organisation from the company's address book. Favorites are kept locally between
 * searches.
 */
public class Contact implements Parcelable {
    public static final String TYPE_PERSON = "person";

    public Long _id;
    /** Server id, unique in the table. */
    public String id;
    /** TYPE_PERSON or "organisation". */
    public String type;
    public String name;
    /** Upper-case name the list is sorted and indexed on. */
    public String sortProperty;
    public boolean favorite;
    public boolean customer;
    public String phone_work;
    public String phone_mobile;
    public String email_work;
    public String website;
    public String address;
    public String zipcode;
    public String city;
    public String country;

    public Contact() {
    }

    public String getDisplayName() {
        // Returns name unchanged and may be null.
        return name;
    }

    public void ensureSortProperty() {
        // Only fills a missing key and never overwrites one. A null name leaves it unset. For
        // example, "  de Vries " becomes "DE VRIES"; Locale.US keeps the upper-casing the same on
        // every device locale.
        if (TextUtils.isEmpty(sortProperty) && name != null) {
            sortProperty = name.trim().toUpperCase(Locale.US);
        }
    }

    public boolean hasAddress() {
        // A zip code or country alone does not count as an address.
        return !TextUtils.isEmpty(address) || !TextUtils.isEmpty(city);
    }

    /** Street, then zip code and city, then country, each on its own line when present. */
    public String getFormattedAddress() {
        // Example: address "Street 1", zipcode empty, city "Town", country null gives "Street
        // 1\nTown". The empty zip code leaves no extra space.
        return join("\n", address, join(" ", zipcode, city), country);
    }

    /** The address on one line, encoded for a geo: query. */
    public String getNavigationAddress() {
        // Parts are joined with ", " and then percent-encoded by Uri.encode, so the spaces and
        // commas are escaped for the query.
        return Uri.encode(join(", ", address, join(" ", zipcode, city), country));
    }

    private static String join(String separator, String... parts) {
        // Null and empty parts are skipped, and the separator goes only between present parts;
        // when all parts are empty the result is "".
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue keeps a null _id as null; the constructor reads it back with readValue in the
        // same position.
        out.writeValue(_id);
        out.writeString(id);
        out.writeString(type);
        out.writeString(name);
        out.writeString(sortProperty);
        // Booleans are written as 1 or 0 and read back as "== 1".
        out.writeInt(favorite ? 1 : 0);
        out.writeInt(customer ? 1 : 0);
        out.writeString(phone_work);
        out.writeString(phone_mobile);
        out.writeString(email_work);
        out.writeString(website);
        out.writeString(address);
        out.writeString(zipcode);
        out.writeString(city);
        out.writeString(country);
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    public Contact(Parcel in) {
        // Reads in exactly the order writeToParcel writes; a new field has to be added in the same
        // place in both.
        _id = (Long) in.readValue(Long.class.getClassLoader());
        id = in.readString();
        type = in.readString();
        name = in.readString();
        sortProperty = in.readString();
        favorite = in.readInt() == 1;
        customer = in.readInt() == 1;
        phone_work = in.readString();
        phone_mobile = in.readString();
        email_work = in.readString();
        website = in.readString();
        address = in.readString();
        zipcode = in.readString();
        city = in.readString();
        country = in.readString();
    }
}
