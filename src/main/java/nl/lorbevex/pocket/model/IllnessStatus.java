/*
 * A plain holder with no methods. Each instance carries its own row fields, while the static
 * statusChanged flag is shared by the whole process.
 */
package nl.lorbevex.pocket.model;

import java.util.Date;

/**
 * Whether the user is reported ill, kept as the single row with _id 1.
 */
public class IllnessStatus {
    /** Set by the sync when the server confirmed a status change made here; static, so not stored. */
    public static boolean statusChanged;

    public Long _id;
    public boolean is_ill;
    public String illness_id;
    /** Recovery time recorded locally, until the server has been told. */
    public Date end_time;
    /** True while a status change made here waits for the server. */
    public boolean changing_status;

    /**
     * All fields start at their defaults: null, false, or no end time.
     */
    public IllnessStatus() {
    }
}
