/*
 * One expense claim, carried between screens as a parcel. clone gives a copy with its own Date,
 * and equals compares only the fields the user can edit, so a copy can be compared later with the
 * edited claim. resetEmpty makes an untouched empty comment equal to null, and hashCode uses only
 * the date. deleteReceipt removes the picture file only when BookExpensesActivity reports it as
 * new.
 */
package nl.lorbevex.pocket.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;
import java.util.Date;

import nl.lorbevex.pocket.expenses.BookExpensesActivity;
import nl.lorbevex.pocket.util.ParcelHelper;

/**
 * An expense claim. syncFlags: 1 draft, 2 sending, 4 failed. For travel the quantity is in km
 * and the type is taken from Config.travel_expense_id when sent.
 */
public class Expense implements Parcelable, Cloneable {
    public Long _id;
    /** Stored as the type's _id. */
    public ExpenseType type;
    public String comment;
    public Date date;
    /** Amount, or km for travel. */
    public float quantity;
    public String receiptUri;
    public boolean travel;
    public int syncFlags;

    public Expense() {
    }

    /**
     * Copy with its own date, to compare against later.
     */
    @Override
    public Expense clone() {
        try {
            // super.clone copies fields shallowly: type and the strings stay shared. Date is
            // mutable, so it gets its own instance.
            Expense copy = (Expense) super.clone();
            copy.date = date == null ? null : new Date(date.getTime());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot occur, since this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * An empty comment becomes null, so an untouched field equals a new expense.
     */
    public void resetEmpty() {
        if (TextUtils.isEmpty(comment)) {
            comment = null;
        }
    }

    /**
     * Deletes the receipt file if this app took the picture, and clears the receipt.
     */
    public void deleteReceipt(Context context) {
        if (BookExpensesActivity.isNewPicture(context, receiptUri)) {
            // Deletes the file at the URI's path. Any other receipt keeps its file, and receiptUri
            // is cleared either way.
            new File(Uri.parse(receiptUri).getPath()).delete();
        }
        receiptUri = null;
    }

    /**
     * Equal when the user-editable values are; types are compared by local _id.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Expense)) {
            return false;
        }
        Expense e = (Expense) o;
        // Types are compared by _id, so a type holding only its _id from storage equals the fully
        // loaded one. _id and syncFlags take no part in equality.
        Long typeId = type == null ? null : type._id;
        Long otherTypeId = e.type == null ? null : e.type._id;
        return eq(typeId, otherTypeId) && eq(comment, e.comment) && eq(date, e.date)
            && quantity == e.quantity && eq(receiptUri, e.receiptUri) && travel == e.travel;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal expenses have equal dates, and a null date hashes to 0.
        return date == null ? 0 : date.hashCode();
    }

    private static boolean eq(Object a, Object b) {
        // Null-safe equality: two nulls are equal, and null never equals a value.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor.
        out.writeValue(_id);
        // The type is written as a nested parcelable and may be null.
        out.writeParcelable(type, flags);
        out.writeString(comment);
        // The date goes through ParcelHelper and is read back with ParcelHelper.unparcel in the
        // same position.
        ParcelHelper.parcel(date, out);
        out.writeFloat(quantity);
        out.writeString(receiptUri);
        out.writeInt(travel ? 1 : 0);
        out.writeInt(syncFlags);
    }

    public static final Parcelable.Creator<Expense> CREATOR = new Parcelable.Creator<Expense>() {
        public Expense createFromParcel(Parcel in) {
            return new Expense(in);
        }

        public Expense[] newArray(int size) {
            return new Expense[size];
        }
    };

    public Expense(Parcel in) {
        // Reads in exactly the order writeToParcel writes.
        _id = (Long) in.readValue(Long.class.getClassLoader());
        type = in.readParcelable(ExpenseType.class.getClassLoader());
        comment = in.readString();
        date = ParcelHelper.unparcel(in);
        quantity = in.readFloat();
        receiptUri = in.readString();
        travel = in.readInt() == 1;
        syncFlags = in.readInt();
    }
}
