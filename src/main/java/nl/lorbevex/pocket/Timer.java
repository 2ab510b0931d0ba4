/*
 * Keeps worked time as milliseconds banked in mElapsed plus, while running, the span since
 * mStartTime; getElapsed adds the two. stop banks the running span, setTime and adjust replace the
 * banked value and restart the span, and reset copies the total into mRedoElapsed before zeroing.
 * Seconds, hours and minutes are read from the total capped at one day. load and save copy all
 * three fields under fixed preference keys, so a stored wall-clock start lets a running timer keep
 * counting across saves.
 */
package nl.lorbevex.pocket;

import android.content.SharedPreferences;

/**
 * Stopwatch for worked time. The elapsed time is kept while stopped and grows again on start.
 * State lives in this object only; load and save move it to and from preferences.
 */
public class Timer {

    /**
     * Highest time a timer counts: one day.
     */
    private static final int MAX_SECONDS = 24 * 60 * 60;

    private static final String KEY_ELAPSED = "elapsed";
    private static final String KEY_START = "start";
    private static final String KEY_REDO = "redo";

    /**
     * Elapsed millis up to the last stop.
     */
    private long mElapsed;

    /**
     * Wall-clock millis of the running start, or 0 while stopped.
     */
    private long mStartTime;

    /**
     * Elapsed millis before the last reset, restored by redo().
     */
    private long mRedoElapsed;

    public Timer() {
        this(0);
    }

    public Timer(long elapsed) {
        mElapsed = elapsed;
    }

    /**
     * Clamps seconds to [0, one day].
     */
    public static int getCappedSeconds(int seconds) {
        // Example: -30 gives 0, 90000 gives 86400 and 3600 stays 3600.
        return Math.max(0, Math.min(seconds, MAX_SECONDS));
    }

    public boolean isStarted() {
        // A start time of 0 is how stop and reset mark the timer as stopped.
        return mStartTime != 0;
    }

    public void start() {
        mStartTime = System.currentTimeMillis();
    }

    public void stop() {
        // The running span is banked before the start is cleared, so stopping does not change the
        // total that getElapsed reports.
        mElapsed = getElapsed();
        mStartTime = 0;
    }

    /**
     * Elapsed millis, including the current run while started.
     */
    public long getElapsed() {
        // Example: 60000 ms banked with a start 5000 ms ago gives 65000.
        return isStarted() ? mElapsed + System.currentTimeMillis() - mStartTime : mElapsed;
    }

    public int getElapsedSeconds() {
        // The division comes before the int cast, and the min keeps the cast from wrapping before
        // the one-day cap applies.
        return getCappedSeconds((int) Math.min(getElapsed() / 1000, Integer.MAX_VALUE));
    }

    public int getHours() {
        return getElapsedSeconds() / 3600;
    }

    public int getMinutes() {
        // Example: 3725 s gives 3725 / 60 = 62 and 62 % 60 = 2 minutes, while getHours gives 1.
        return getElapsedSeconds() / 60 % 60;
    }

    /**
     * Adds (or with a negative value removes) whole minutes, within the capped range.
     */
    public void adjust(int minutes) {
        // Works in whole seconds, so any leftover milliseconds are dropped. Example: 3725 s
        // adjusted by -70 gives 3725 - 4200, which is below 0 and is capped to 0.
        setTime(getCappedSeconds(getElapsedSeconds() + minutes * 60));
    }

    /**
     * Sets the elapsed time in seconds; a running timer goes on counting from it.
     */
    public void setTime(int seconds) {
        mElapsed = seconds * 1000L;
        if (isStarted()) {
            // Restarting the span from now stops time counted before this call from being added on
            // top of the new value.
            mStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Stops and zeroes the timer; redo() brings back the time it had.
     */
    public void reset() {
        // getElapsed includes the running span, so the value kept for redo is the full total at
        // the moment of the reset.
        mRedoElapsed = getElapsed();
        mElapsed = 0;
        mStartTime = 0;
    }

    /**
     * Undoes the last reset.
     */
    public void redo() {
        // The timer stays stopped after redo, because reset cleared the start time.
        mElapsed = mRedoElapsed;
    }

    public void load(SharedPreferences preferences) {
        mElapsed = preferences.getLong(KEY_ELAPSED, 0);
        // A nonzero stored start means the timer was running when it was saved, so the wall-clock
        // time since then is counted once loaded.
        mStartTime = preferences.getLong(KEY_START, 0);
        mRedoElapsed = preferences.getLong(KEY_REDO, 0);
    }

    public void save(SharedPreferences.Editor editor) {
        editor.putLong(KEY_ELAPSED, mElapsed);
        editor.putLong(KEY_START, mStartTime);
        editor.putLong(KEY_REDO, mRedoElapsed);
    }
}
