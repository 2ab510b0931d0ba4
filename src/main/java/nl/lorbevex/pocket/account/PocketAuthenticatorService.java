/*
 * Gives the system the binder of one PocketAuthenticator, which is created with the service and
 * returned on every bind.
 */
package nl.lorbevex.pocket.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that hooks up the PocketAuthenticator.
 */
public class PocketAuthenticatorService extends Service {

	private PocketAuthenticator mAuthenticator = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new PocketAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
