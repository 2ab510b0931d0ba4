/*
 * Non-cancelable progress dialog that asks PocketServiceClient for a registration token in a
 * background task, using the user, key and one-time password from its arguments. When the task
 * ends it removes itself and passes the response to the host activity through
 * VerifyProgressFragmentContract. The task is built and started in onCreateDialog and cancelled in
 * onDestroy. An IOException is logged and delivered as a null response, so the host must handle
 * null.
 */
package nl.lorbevex.pocket.account;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.io.IOException;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.net.PocketServiceClient.RegistrationsTokenResponse;

public class VerifyProgressFragment extends DialogFragment {

	protected static final String TAG = "VerifyProgressFragment";
	private AsyncTask<Void, Void, RegistrationsTokenResponse> mVerifyTask;

	public interface VerifyProgressFragmentContract {
		void onVerifyResult(RegistrationsTokenResponse result);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.sign_in_progress));
		// Set on the fragment, which applies it to its dialog, so back presses and outside touches
		// do not dismiss it.
		setCancelable(false);

		final String user = getArguments().getString("user");
		final String key = getArguments().getString("key");
		final String otp = getArguments().getString("otp");
		// Looked up on the main thread while the activity is attached, then captured for the
		// background client.
		final ConnectivityManager cm = 
				(ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		mVerifyTask = new AsyncTask<Void, Void, RegistrationsTokenResponse>() {
			@Override
			protected RegistrationsTokenResponse doInBackground(Void... params) {
				RegistrationsTokenResponse response = null;
				PocketServiceClient client = new PocketServiceClient(key, null, cm);
				try {
					// If this throws IOException, response stays null and null is what the host
					// receives.
					response = client.getToken(user, otp);
				} catch (IOException e) {
					Log.e(TAG, "Error verifying token", e);
				}
				return response;
			}

			@Override
			protected void onPostExecute(RegistrationsTokenResponse result) {
				// The app may be in the background with its state saved; dismiss() would throw then.
				getFragmentManager().beginTransaction().remove(VerifyProgressFragment.this).commitAllowingStateLoss();
				((VerifyProgressFragmentContract)getActivity()).onVerifyResult(result);
			}
			
		};
		
		mVerifyTask.execute();
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mVerifyTask != null) {
			// Interrupts a request still running; a cancelled AsyncTask skips onPostExecute, so
			// the host then gets no callback.
			mVerifyTask.cancel(true);
		}
	}
	
	/**
	 * The credentials travel in the arguments so they survive recreation; onCreateDialog reads
	 * them back by the same keys.
	 */
	public static VerifyProgressFragment newInstance(String user, String key, String otp) {
		VerifyProgressFragment result = new VerifyProgressFragment();
		Bundle args = new Bundle();
		args.putString("user", user);
		args.putString("key", key);
		args.putString("otp", otp);
		result.setArguments(args);
		return result;
	}
	
	
}
