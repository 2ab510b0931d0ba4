/*
 * Answers AccountManager requests for this app's account type. addAccount does not create an
 * account itself; it returns a bundle holding an intent for AddAccountActivity, which the caller
 * launches to run sign-in. Every other request returns null.
 */
package nl.lorbevex.pocket.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Authenticator for the "nl.lorbevex.pocket" account type. Adding an account from the phone's
 * settings opens the sign-in screen; the app makes no other authenticator calls.
 */
public class PocketAuthenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public PocketAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Bundle result = new Bundle();
		// With KEY_INTENT in the result, the caller starts that activity instead of receiving a
		// finished account.
		result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, AddAccountActivity.class));
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}
}
