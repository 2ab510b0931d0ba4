/*
 * A plain holder with no behaviour; other code reads the fields directly, with _id as the stored
 * row's key.
 */
package nl.lorbevex.pocket.model;

/**
 * App configuration from the service, kept as a single row.
 */
public class Config {
    public Long _id;
    /** "1" shows the WK poule button. */
    public String wkpoule;
    /** Server id of the expense type used for travel expenses. */
    public String travel_expense_id;

    public Config() {
    }
}
