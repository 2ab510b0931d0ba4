/*
 * Screen for viewing or booking a leave. mLeave comes from the launching intent or from saved
 * state, the pickers change it, and updateViews redraws all labels from it. End values are shown
 * and picked through getEndDay, which turns the stored exclusive end of an all-day leave back into
 * its last day; Leave.setAllDay is called again after each change to restore the all-day form.
 * Sending stores the leave locally and asks for a sync rather than calling the service from this
 * screen.
 */
package nl.lorbevex.pocket.personal;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.common.ReferencePicker;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.Leave;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.widget.LabelValueTextView;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Edits the leave from the "leave" extra and sends it. An all-day leave ends at midnight after its
 * last day (Leave.setAllDay), so its last day is shown as the day before end_time.
 */
@SuppressLint("SimpleDateFormat")
public class BookLeaveActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * All-day leaves show days only; timed leaves add a 24-hour time.
     */
    private final SimpleDateFormat mDayFormat = new SimpleDateFormat("EEEE d MMMM yyyy");
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("EEEE d MMMM yyyy HH:mm");

    private Leave mLeave;

    private LabelValueTextView mType;
    private LabelValueTextView mReason;
    private LabelValueTextView mStart;
    private LabelValueTextView mEnd;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.book_leave);

        // Saved state takes precedence, so edits survive recreation; the caller must pass a leave
        // under "leave", because the code below reads it without a null check.
        mLeave = state == null ? (Leave) getIntent().getParcelableExtra("leave")
                : (Leave) state.getParcelable("leave");

        mType = (LabelValueTextView) findViewById(R.id.leave_type);
        mReason = (LabelValueTextView) findViewById(R.id.leave_reason);
        mStart = (LabelValueTextView) findViewById(R.id.leave_start);
        mEnd = (LabelValueTextView) findViewById(R.id.leave_end);
        mType.setOnClickListener(this);
        mReason.setOnClickListener(this);
        mStart.setOnClickListener(this);
        mEnd.setOnClickListener(this);
        findViewById(R.id.leave_send).setOnClickListener(this);
        // A leave from the server (8) is only shown: the service takes new leaves alone.
        findViewById(R.id.leave_send).setVisibility(mLeave.syncFlags == 8 ? View.GONE : View.VISIBLE);

        CheckBox allDay = (CheckBox) findViewById(R.id.leave_all_day);
        // The box is checked before the listener is attached, so setting it here does not call
        // onCheckedChanged.
        allDay.setChecked(mLeave.allDay);
        allDay.setOnCheckedChangeListener(this);

        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the edited leave under the key that onCreate reads back.
        outState.putParcelable("leave", mLeave);
    }

    private void updateViews() {
        mType.setText(mLeave.type == null ? null : mLeave.type.description);
        mReason.setText(mLeave.reason == null ? null : mLeave.reason.description);
        SimpleDateFormat format = mLeave.allDay ? mDayFormat : mTimeFormat;
        mStart.setText(format.format(mLeave.start_time));
        mEnd.setText(format.format(getEndDay()));
    }

    /**
     * The end as the user chose it: for an all-day leave, a moment on its last day.
     */
    private Date getEndDay() {
        // One millisecond before midnight falls on the last day: a stored end of 00:00 on the 15th
        // is shown as the 14th.
        return mLeave.allDay ? new Date(mLeave.end_time.getTime() - 1) : mLeave.end_time;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // Read before allDay changes, because getEndDay depends on the old flag.
        Date end = getEndDay();
        mLeave.allDay = checked;
        // Turning all day off keeps that last-day moment (23:59:59.999) as the timed end; turning
        // it on gives setAllDay that moment to work from.
        mLeave.end_time = end;
        if (checked) {
            mLeave.setAllDay();
        }
        updateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.leave_type:
            ReferencePicker.pick(this, LeaveType.class, null, R.string.book_leave_type,
                    new ReferencePicker.OnPickListener<LeaveType>() {
                        @Override
                        public void onPick(LeaveType row) {
                            // Picking clears the error mark that sendLeave may have set.
                            mLeave.type = row;
                            mType.setError(false);
                            updateViews();
                        }
                    });
            break;
        case R.id.leave_reason:
            ReferencePicker.pick(this, LeaveReason.class, null, R.string.book_leave_reason,
                    new ReferencePicker.OnPickListener<LeaveReason>() {
                        @Override
                        public void onPick(LeaveReason row) {
                            mLeave.reason = row;
                            mReason.setError(false);
                            updateViews();
                        }
                    });
            break;
        case R.id.leave_start:
            pickDate(true);
            break;
        case R.id.leave_end:
            pickDate(false);
            break;
        case R.id.leave_send:
            sendLeave();
            break;
        }
    }

    /**
     * Picks the day of the start or the end, then its time unless the leave is all day. A start
     * moved past the end takes the end along.
     */
    private void pickDate(final boolean start) {
        final Calendar cal = Calendar.getInstance();
        // The end dialog opens on the shown last day, not on the stored exclusive midnight.
        cal.setTime(start ? mLeave.start_time : getEndDay());
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the date changes; cal keeps the time of the moment it was set from.
                cal.set(year, month, day);
                if (mLeave.allDay) {
                    // Read before setTime changes anything, while the end still means the last
                    // day.
                    Date end = getEndDay();
                    setTime(start, cal.getTime(), end);
                    // setTime stored last-day moments, so setAllDay runs again to bring the leave
                    // back to all-day form.
                    mLeave.setAllDay();
                    updateViews();
                } else {
                    new TimePickerDialog(BookLeaveActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            // For a timed leave the stored end is already a real moment, so it is
                            // passed as is.
                            setTime(start, cal.getTime(), mLeave.end_time);
                            updateViews();
                        }
                    }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setTime(boolean start, Date picked, Date end) {
        if (start) {
            mLeave.start_time = picked;
            // A start after the end moves the end along to it: a start of 10:00 with an end of
            // 09:00 gives both 10:00. An end picked before the start is stored as picked.
            mLeave.end_time = end.before(picked) ? picked : end;
        } else {
            mLeave.end_time = picked;
        }
    }

    /**
     * Marks a missing type or reason, which the submit needs, and stores nothing then. Otherwise
     * the leave is stored as sending (syncFlags 2) and a LEAVE_SUBMIT sync is asked for.
     */
    private void sendLeave() {
        mType.setError(mLeave.type == null);
        mReason.setError(mLeave.reason == null);
        if (mLeave.type == null || mLeave.reason == null) {
            return;
        }

        // In demo mode nothing is stored or synced, but the screen still closes.
        if (!isDisabledDemoMode()) {
            mLeave.syncFlags = 2;
            // Stored before the sync is requested, so the row exists with its sending flag when
            // the sync runs.
            CupboardFactory.cupboard()
                    .withContext(this)
                    .put(PocketContentProvider.getBaseUri(Leave.class), mLeave);
            setResult(RESULT_OK);

            requestSync(false, PocketSyncHelper.Type.LEAVE_SUBMIT);
        }
        // Without setResult the caller gets RESULT_CANCELED, which is what a demo-mode close
        // returns.
        finish();
    }
}
