/*
 * Shared test helpers. startService brings up StubService on the port from the stub.port system
 * property. signIn registers USER, exchanges a one-time password for a token and adds the account
 * the way the sign-in screen stores it, and signInAndSetUp adds the first sync and the setup flag
 * on top. sync calls the sync adapter directly, and waitFor polls a condition while idling the
 * main looper. Test classes call startService before anything that talks to the service.
 */
package nl.lorbevex.pocket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.function.BooleanSupplier;

import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncAdapter;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.stub.StubService;

/**
 * Test helpers: the web service stand-in on the port the pom sets, signing a stand-in user in as
 * the app stores it, running the sync adapter as the host would, and waiting on background work.
 */
public final class PocketTestSupport {

    /**
     * Account name and key used across the tests; AccountTest compares the stored account against
     * them.
     */
    public static final String USER = "anouk";
    public static final String KEY = "k-anouk-5821";

    private PocketTestSupport() {
    }

    /** Starts the stand-in once per JVM; a second sandbox finds it already listening. */
    public static void startService() throws Exception {
        try {
            // The port comes from the stub.port system property.
            StubService.start(Integer.getInteger("stub.port"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Gets a token for USER from the stand-in and adds the account as AddAccountActivity does. */
    public static Account signIn() throws Exception {
        Context context = context();
        PocketServiceClient client = new PocketServiceClient(KEY, null,
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        assertTrue(client.register(USER));
        // The one-time password is read from StubService directly instead of being typed by a
        // user.
        String token = client.getToken(USER, StubService.getOtp(USER)).token;
        // The account type must match the one AccountTest and the authenticator query.
        Account account = new Account(USER, "nl.lorbevex.pocket");
        Bundle data = new Bundle();
        // The key is kept as user data under "key" and the token as the account password, where
        // AccountTest looks for them.
        data.putString("key", KEY);
        AccountManager.get(context).addAccountExplicitly(account, token, data);
        return account;
    }

    /** Signs in and runs the sync that SetupActivity runs, then marks setup complete. */
    public static Account signInAndSetUp() throws Exception {
        Account account = signIn();
        // synchronize returns false on failure, which fails the test here rather than in a later
        // assertion.
        assertTrue(new PocketSyncHelper(context()).synchronize(PocketSyncHelper.Type.ACTIVITIES,
                PocketSyncHelper.Type.LEAVE_TYPES, PocketSyncHelper.Type.LEAVE_REASONS,
                PocketSyncHelper.Type.EXPENSE_TYPES, PocketSyncHelper.Type.ILLNESS_REASONS,
                PocketSyncHelper.Type.CONFIG, PocketSyncHelper.Type.USER,
                PocketSyncHelper.Type.ILLNESS_STATUS));
        // Set directly, as SetupActivity does after its own sync.
        SetupActivity.setSetupComplete(context(), true);
        return account;
    }

    /** Runs the sync adapter for the given types (none: its defaults) as the sync manager would. */
    public static SyncResult sync(Account account, PocketSyncHelper.Type... types) {
        // The provider client is released in finally, so an exception from the sync does not leave
        // it held.
        ContentProviderClient provider = context().getContentResolver()
                .acquireContentProviderClient(PocketContentProvider.AUTHORITY);
        SyncResult result = new SyncResult();
        try {
            new PocketSyncAdapter(context()).onPerformSync(account,
                    PocketSyncAdapter.createSyncTypesBundle(types), PocketContentProvider.AUTHORITY,
                    provider, result);
        } finally {
            provider.release();
        }
        // Idling delivers main-thread work posted during the sync before callers assert.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds from the first call.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each idle, and the test fails with "timed out" once
            // the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms sleep gives background threads time to progress between polls.
            Thread.sleep(20);
        }
    }
}
