/*
 * Form over one Timesheet: onCreate takes it from the intent or from saved state, fills the views
 * and routes all clicks through onClick. Date, activity and project are written into the timesheet
 * as soon as they are picked, while hours, minutes and comment stay in their fields until
 * readFields copies them. That copy happens before saving state, validating and storing, so every
 * path sees what was typed. store writes the timesheet through cupboard to the content provider
 * and finishes. send first checks activity, project and time, then stores and requests a
 * TIMESHEET_SUBMIT sync.
 */
package nl.lorbevex.pocket.time;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.common.ReferencePicker;
import nl.lorbevex.pocket.contacts.ContactsActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.widget.LabelValueEditText;
import nl.lorbevex.pocket.widget.LabelValueTextView;
import nl.qbusict.cupboard.CupboardFactory;

/**
 * Edits the Timesheet in the "registration" extra and stores it as a draft (syncFlags 1) or for
 * sending (syncFlags 2). Either way the screen ends with RESULT_OK.
 */
public class TimeRegistrationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the project picker, matched in onActivityResult.
     */
    private static final int REQUEST_PROJECT = 1;

    /**
     * Edited in place and written whole by store; the "registration" extra must hold one, since
     * onCreate reads it at once.
     */
    private Timesheet mTimesheet;
    /** The project picked on this screen; a draft opened again only knows its project_id. */
    private Project mProject;

    private LabelValueTextView mDate;
    private LabelValueTextView mActivity;
    private LabelValueTextView mClient;
    private LabelValueTextView mProjectView;
    private LabelValueEditText mHours;
    private LabelValueEditText mMinutes;
    private LabelValueEditText mComment;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.time_registration);

        // A fresh start reads the extra; after recreation the saved copy is used, which already
        // holds the typed text and the picked project.
        if (state == null) {
            mTimesheet = getIntent().getParcelableExtra("registration");
        } else {
            mTimesheet = state.getParcelable("registration");
            mProject = state.getParcelable("project");
        }

        mDate = (LabelValueTextView) findViewById(R.id.date);
        mActivity = (LabelValueTextView) findViewById(R.id.activity);
        mClient = (LabelValueTextView) findViewById(R.id.client);
        mProjectView = (LabelValueTextView) findViewById(R.id.project);
        mHours = (LabelValueEditText) findViewById(R.id.hours);
        mMinutes = (LabelValueEditText) findViewById(R.id.minutes);
        // Two digits each, without the character counter that app:maxLength would show.
        InputFilter[] twoDigits = { new InputFilter.LengthFilter(2) };
        mHours.getEditText().setFilters(twoDigits);
        mMinutes.getEditText().setFilters(twoDigits);
        mComment = (LabelValueEditText) findViewById(R.id.comment);

        mDate.setOnClickListener(this);
        mActivity.setOnClickListener(this);
        mClient.setOnClickListener(this);
        mProjectView.setOnClickListener(this);
        findViewById(R.id.save_draft).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);

        // The fields are filled from the timesheet only here, so after recreation they show the
        // values that onSaveInstanceState read into it.
        mHours.setText(String.valueOf(mTimesheet.getHours()));
        mMinutes.setText(String.valueOf(mTimesheet.getMinutes()));
        mComment.setText(mTimesheet.comments);
        showDate();
        showActivity();
        showProject();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Typed text is copied into the timesheet first; without this, onCreate would refill the
        // fields from the old values after a rotation.
        readFields();
        outState.putParcelable("registration", mTimesheet);
        outState.putParcelable("project", mProject);
    }

    private void showDate() {
        // Uses the device's long date format for the current locale.
        mDate.setText(android.text.format.DateFormat.getLongDateFormat(this).format(mTimesheet.date));
    }

    private void showActivity() {
        mActivity.setText(mTimesheet.activity == null ? null : mTimesheet.activity.description);
    }

    /**
     * A reopened draft has no Project object, so the project field shows the bare project_id and
     * the client field is left untouched.
     */
    private void showProject() {
        if (mProject != null) {
            mProjectView.setText(mProject.project_name);
            mClient.setText(mProject.client == null ? null : mProject.client.getDisplayName());
        } else {
            mProjectView.setText(mTimesheet.project_id);
        }
    }

    private void readFields() {
        // Empty fields count as 0; send checks the resulting quantity after this call.
        mTimesheet.setQuantity(parse(mHours), parse(mMinutes));
        mTimesheet.comments = mComment.getEditText().getText().toString();
    }

    private static int parse(LabelValueEditText field) {
        String text = field.getEditText().getText().toString().trim();
        // Blank text counts as 0, e.g. " " gives 0 and "07" gives 7.
        return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.date:
            pickDate();
            break;
        case R.id.activity:
            pickActivity();
            break;
        // Both fields open the same project picker, since the client comes from the picked
        // project.
        case R.id.client:
        case R.id.project:
            Intent intent = new Intent(this, ContactsActivity.class);
            intent.setAction(ContactsActivity.ACTION_PICK_PROJECT);
            startActivityForResult(intent, REQUEST_PROJECT);
            break;
        case R.id.save_draft:
            // A draft skips all checks and is stored with whatever is filled in.
            store(1);
            break;
        case R.id.send:
            send();
            break;
        }
    }

    private void pickDate() {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(mTimesheet.date);
        // The dialog opens on the timesheet's current date; only year, month and day are set on
        // the calendar, so the time of day is kept.
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker and Calendar both count months from 0, so the month passes straight
                // through.
                cal.set(year, month, day);
                mTimesheet.date = cal.getTime();
                showDate();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickActivity() {
        ReferencePicker.pick(this, Activity.class, "description", R.string.registration_activity,
                new ReferencePicker.OnPickListener<Activity>() {
                    @Override
                    public void onPick(Activity row) {
                        mTimesheet.activity = row;
                        // Clears the error marking that a failed send may have set on this field.
                        mActivity.setError(false);
                        showActivity();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the project unchanged.
        if (requestCode == REQUEST_PROJECT && resultCode == RESULT_OK) {
            mProject = data.getParcelableExtra(ContactsActivity.EXTRA_PROJECT);
            // Only the id is stored with the timesheet; mProject lives only in this screen's saved
            // state.
            mTimesheet.project_id = mProject.project_id;
            mProjectView.setError(false);
            showProject();
        }
    }

    private void send() {
        readFields();
        // Every missing value is marked at once; submitTimesheet needs all three.
        boolean noActivity = mTimesheet.activity == null;
        boolean noProject = TextUtils.isEmpty(mTimesheet.project_id);
        // quantity at or below 0 covers both fields being empty or zero; both are marked, because
        // either one can supply the time.
        boolean noTime = mTimesheet.quantity <= 0;
        mActivity.setError(noActivity);
        mProjectView.setError(noProject);
        mHours.setError(noTime);
        mMinutes.setError(noTime);

        // While isDisabledDemoMode() is true nothing is stored or sent, and the screen stays open.
        if (!noActivity && !noProject && !noTime && !isDisabledDemoMode()) {
            store(2);
            // The row is stored with syncFlags 2 before the sync request, so the submit sync can
            // find it; finish in store only takes effect after this method returns.
            requestSync(false, PocketSyncHelper.Type.TIMESHEET_SUBMIT);
        }
    }

    private void store(int syncFlags) {
        // send has already read the fields, but the draft path reaches store without that step.
        readFields();
        mTimesheet.syncFlags = syncFlags;
        CupboardFactory.cupboard().withContext(this)
                .put(PocketContentProvider.getBaseUri(Timesheet.class), mTimesheet);
        setResult(RESULT_OK);
        finish();
    }
}
