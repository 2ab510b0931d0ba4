/*
 * Holds one leave balance figure together with its local row id.
 */
package nl.lorbevex.pocket.model;

/**
 * The user's leave balance in days, kept as a single row.
 */
public class LeaveBalance {
    public Long _id;
    public int balance;

    public LeaveBalance() {
    }
}
