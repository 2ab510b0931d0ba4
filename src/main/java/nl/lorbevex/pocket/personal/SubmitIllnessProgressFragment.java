/*
 * Shows a non-cancelable progress dialog while an Illness passed in the arguments is submitted in
 * the background, then reports the outcome to the hosting activity. onResume starts the submit
 * when no task exists or the last one finished; the background step calls the service with the
 * stored Self and returns the illness id, or null after an IOException. onPostExecute removes this
 * fragment and calls the success or failure method of SubmitIllnessProgressFragmentContract, which
 * the activity must implement because it is cast to that type.
 */
package nl.lorbevex.pocket.personal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.io.IOException;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Illness;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.qbusict.cupboard.CupboardFactory;

public class SubmitIllnessProgressFragment extends DialogFragment {

    /**
     * Success carries the id returned by the service; failure covers an IOException and a response
     * whose illness_id is null.
     */
    public static interface SubmitIllnessProgressFragmentContract {
        public void onSubmitIllnessFailed();

        public void onSubmitIllnessSuccess(String illness_id);
    }

    protected static final String TAG = "SubmitIllnessProgressFragment";

    /**
     * Survives configuration changes with the retained instance; its status decides in onResume
     * whether a submit starts.
     */
    private AsyncTask<Void, Void, String> mReportTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that a configuration change keeps this instance and its running submit,
        // which onResume would otherwise send a second time.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.report_sick_progress));
        // Set on the fragment, so back and outside touches cannot dismiss the dialog while the
        // submit runs.
        setCancelable(false);

        return dialog;
    }

    private void reportSick(final Illness illness) {
        // Self and the client are created on the main thread while getActivity() is set; the
        // background step only uses the captured values.
        final Self self = CupboardFactory.cupboard()
                .withContext(getActivity())
                .get(PocketContentProvider.getBaseUri(Self.class), Self.class);
        final PocketServiceClient client = PocketServiceClient
                .create(getActivity());
        mReportTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays null when the call throws, which onPostExecute reports as failure.
                String illness_id = null;

                try {
                    PocketServiceClient.IllnessStatusResponse status = client.submitIllness(self,
                            illness);
                    illness_id = status.illness_id;
                } catch (IOException e) {
                    Log.e(TAG, "Error submitting illness", e);
                }

                return illness_id;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The dialog is removed before the host is told the outcome. State may be saved
                // already, so the removal allows state loss.
                getFragmentManager().beginTransaction().remove(SubmitIllnessProgressFragment.this)
                        .commitAllowingStateLoss();
                // Null while the fragment has no activity, and then the outcome is not delivered.
                SubmitIllnessProgressFragmentContract contract = (SubmitIllnessProgressFragmentContract) getActivity();
                if (contract != null) {
                    if (result == null) {
                        contract.onSubmitIllnessFailed();
                    } else {
                        contract.onSubmitIllnessSuccess(result);
                    }
                }
            }
        };
        mReportTask.execute();
    }

    @Override
    public void onDestroyView() {
        // The old dialog's late dismissal would otherwise remove this retained fragment after a
        // configuration change.
        if (getDialog() != null) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Interrupts the running call if any; a cancelled AsyncTask skips onPostExecute, so the
        // host gets no callback.
        if (mReportTask != null) {
            mReportTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Illness illness = getArguments().getParcelable("illness");
        // A pending or running task blocks a new submit; a finished one lets another start.
        if (mReportTask == null
                || mReportTask.getStatus() == AsyncTask.Status.FINISHED) {
            reportSick(illness);
        }
    }

    /**
     * The arguments are the only route by which the illness reaches onResume.
     */
    public static SubmitIllnessProgressFragment newInstance(Illness illness) {
        Bundle args = new Bundle();
        args.putParcelable("illness", illness);

        SubmitIllnessProgressFragment fragment = new SubmitIllnessProgressFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
