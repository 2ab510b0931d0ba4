/*
 * Runs sign-in in stages. onPerformLogin stores the user and key and registers them on a
 * background task; success opens a one-time password dialog, whose verify button shows
 * VerifyProgressFragment, and its result arrives in onVerifyResult. A token there adds an account
 * of type nl.lorbevex.pocket with the key as user data and moves on to SetupActivity. Any refusal
 * marks the SignUpFragment as in error and shows a toast. mUser and mKey are shared by these steps
 * and saved across recreation. The demo path shows SetupDemoFragment and, on success, flags demo
 * mode and finished setup before opening the dashboard.
 */
package nl.lorbevex.pocket.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.net.PocketServiceClient.RegistrationsTokenResponse;

/**
 * Sign-in screen. A login registers the user with the typed key, asks for the one-time password
 * and, once a token comes back, adds the account and opens setup. "Try demo" fills the database
 * with demo data and opens the dashboard in demo mode.
 */
public class AddAccountActivity extends BaseActivity implements SignUpFragment.SignUpFragmentContract,
		SetupDemoFragment.SetupDemoFragmentContract, VerifyProgressFragment.VerifyProgressFragmentContract {

	protected static final String TAG = "AddAccountActivity";
	private String mUser;
	private String mKey;
	/**
	 * Kept so that onDestroy can cancel a registration that is still running.
	 */
	private AsyncTask<Void, Void, Boolean> mRegisterTask;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.single_fragment);

		if (state == null) {
			// Runs only on first creation, because after recreation the fragment manager restores
			// the SignUpFragment itself. The demo extra defaults to false.
			getSupportFragmentManager().beginTransaction().add(R.id.single_fragment,
					SignUpFragment.newInstance(getIntent().getBooleanExtra("demo", false))).commit();
		} else {
			mUser = state.getString("user");
			mKey = state.getString("key");
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// There is no dashboard to go up to before an account or demo exists.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A VerifyProgressFragment restored after recreation reports to the new instance.
		outState.putString("user", mUser);
		outState.putString("key", mKey);
	}

	/**
	 * Empty: this screen exists because setup is not complete.
	 */
	@Override
	protected void ensureConfigured() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRegisterTask != null) {
			// A cancelled AsyncTask does not call onPostExecute, so the result never reaches the
			// destroyed activity or its progress dialog.
			mRegisterTask.cancel(true);
		}
	}

	@Override
	public void onSetupDemo() {
		new SetupDemoFragment().show(getSupportFragmentManager(), "demo");
	}

	@Override
	public void onDemoSetupComplete(boolean success) {
		if (success) {
			SetupActivity.setDemo(this, true);
			SetupActivity.setSetupComplete(this, true);
			startActivity(new Intent(this, DashboardActivity.class));
			finish();
		} else {
			Toast.makeText(this, R.string.demo_setup_failed, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPerformLogin(final String user, final String key) {
		mUser = user;
		mKey = key;
		// Indeterminate and not cancelable, so the user waits until the registration finishes.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.sign_in_progress), true, false);
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		mRegisterTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Runs off the main thread with a client built from the typed key. An
					// IOException is logged and counts as a refused key.
					return new PocketServiceClient(key, null, cm).register(user);
				} catch (IOException e) {
					Log.e(TAG, "Error registering", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progress.dismiss();
				if (result) {
					// Only a true result moves on; false from the client or from an IOException
					// shows the key error.
					askOneTimePassword();
				} else {
					showLoginError(R.string.login_key_refused);
				}
			}
		};
		mRegisterTask.execute();
	}

	private void askOneTimePassword() {
		final EditText otp = new EditText(this);
		// Plain text with no suggestions, so the keyboard does not offer or alter words in the
		// code.
		otp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		otp.setHint(R.string.otp_hint);
		new AlertDialog.Builder(this)
				.setTitle(R.string.otp_title)
				.setMessage(R.string.otp_message)
				.setView(otp)
				.setPositiveButton(R.string.otp_verify, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the fields rather than the login arguments, so verification also
						// works with the values restored after recreation.
						VerifyProgressFragment.newInstance(mUser, mKey, otp.getText().toString())
								.show(getSupportFragmentManager(), "verify");
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	@Override
	public void onVerifyResult(RegistrationsTokenResponse result) {
		// Both a null result and a set error flag end here, and no account is added.
		if (result == null || result.error) {
			showLoginError(R.string.login_otp_refused);
			return;
		}

		AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
		Bundle userData = new Bundle();
		userData.putString("key", mKey);
		// The token is stored as the account's password and the key as user data under "key".
		am.addAccountExplicitly(new Account(mUser, "nl.lorbevex.pocket"), result.token, userData);

		startActivity(new Intent(this, SetupActivity.class));
		finish();
	}

	private void showLoginError(int message) {
		((SignUpFragment) getSupportFragmentManager().findFragmentById(R.id.single_fragment)).setError(true);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
