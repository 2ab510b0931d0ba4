/*
 * Screen for reporting illness. The Illness being edited is kept in mIllness, survives recreation
 * through saved state, and is redrawn by updateViews after each change. Taps on the reason, start
 * and end fields open a picker or a date dialog that writes into mIllness. The send tap checks for
 * a reason and hands the illness to a progress fragment, which reports back through the two
 * contract callbacks. Success stores an ill status row and closes with RESULT_OK; failure shows a
 * message and keeps the screen open.
 */
package nl.lorbevex.pocket.personal;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.common.ReferencePicker;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Illness;
import nl.lorbevex.pocket.model.IllnessReason;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.lorbevex.pocket.widget.LabelValueTextView;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Reports the user sick: reason, first and expected last day, and a comment, submitted by
 * SubmitIllnessProgressFragment. On success the stored IllnessStatus says ill.
 */
@SuppressLint("SimpleDateFormat")
public class BookIllnessActivity extends BaseActivity implements View.OnClickListener,
        SubmitIllnessProgressFragment.SubmitIllnessProgressFragmentContract {

    /**
     * Shows the weekday and month as words in the default locale.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE d MMMM yyyy");

    private Illness mIllness;

    private LabelValueTextView mReason;
    private LabelValueTextView mStart;
    private LabelValueTextView mEnd;
    private LabelValueEditText mComment;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.book_illness);

        // A new report starts both days on today; after recreation the saved copy is used, so
        // earlier picks are kept.
        if (state == null) {
            mIllness = new Illness();
            mIllness.start_time = new Date();
            mIllness.end_time = new Date();
        } else {
            // Reads the key that onSaveInstanceState writes.
            mIllness = state.getParcelable("illness");
        }

        mReason = (LabelValueTextView) findViewById(R.id.illness_reason);
        mStart = (LabelValueTextView) findViewById(R.id.illness_start);
        mEnd = (LabelValueTextView) findViewById(R.id.illness_end);
        mComment = (LabelValueEditText) findViewById(R.id.illness_comment);
        mReason.setOnClickListener(this);
        mStart.setOnClickListener(this);
        mEnd.setOnClickListener(this);
        findViewById(R.id.illness_send).setOnClickListener(this);

        updateViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("illness", mIllness);
    }

    private void updateViews() {
        // A null reason clears the label until one is picked.
        mReason.setText(mIllness.reason == null ? null : mIllness.reason.description);
        mStart.setText(mDateFormat.format(mIllness.start_time));
        mEnd.setText(mDateFormat.format(mIllness.end_time));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.illness_reason:
            ReferencePicker.pick(this, IllnessReason.class, null, R.string.book_illness_reason,
                    new ReferencePicker.OnPickListener<IllnessReason>() {
                        @Override
                        public void onPick(IllnessReason row) {
                            // A picked reason also clears the error mark that send may have set.
                            mIllness.reason = row;
                            mReason.setError(false);
                            updateViews();
                        }
                    });
            break;
        case R.id.illness_start:
            pickDate(true);
            break;
        case R.id.illness_end:
            pickDate(false);
            break;
        case R.id.illness_send:
            send();
            break;
        }
    }

    private void pickDate(final boolean start) {
        final Calendar cal = Calendar.getInstance();
        // The dialog opens on the day already chosen; cal keeps its time of day, so only the date
        // changes.
        cal.setTime(start ? mIllness.start_time : mIllness.end_time);
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Only the chosen day is updated, and the other is left as it is, whatever their
                // order.
                cal.set(year, month, day);
                if (start) {
                    mIllness.start_time = cal.getTime();
                } else {
                    mIllness.end_time = cal.getTime();
                }
                updateViews();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * The submit needs a reason; without one it is marked and nothing is sent.
     */
    private void send() {
        // The mark is refreshed on every tap, so it clears once a reason exists.
        mReason.setError(mIllness.reason == null);
        // When isDisabledDemoMode is true nothing is submitted, though the reason mark is still
        // shown.
        if (mIllness.reason == null || isDisabledDemoMode()) {
            return;
        }
        // The comment is not copied into mIllness while typing, so it is read here just before the
        // submit.
        mIllness.comment = mComment.getEditText().getText().toString();
        // The fragment does the submit and calls back onSubmitIllnessSuccess or
        // onSubmitIllnessFailed; the tag names it in the fragment manager.
        SubmitIllnessProgressFragment.newInstance(mIllness).show(getSupportFragmentManager(),
                SubmitIllnessProgressFragment.TAG);
    }

    @Override
    public void onSubmitIllnessSuccess(String illness_id) {
        IllnessStatus status = new IllnessStatus();
        // The single status row, as the ILLNESS_STATUS sync keeps it.
        status._id = 1L;
        status.is_ill = true;
        // Keeps the server's illness id, so the status row points at this report.
        status.illness_id = illness_id;
        CupboardFactory.cupboard().withContext(this)
                .put(PocketContentProvider.getBaseUri(IllnessStatus.class), status);
        // RESULT_OK tells the caller that a report was made.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSubmitIllnessFailed() {
        // mIllness is left unchanged, so the user can send again.
        Toast.makeText(this, R.string.book_illness_failed, Toast.LENGTH_LONG).show();
    }
}
