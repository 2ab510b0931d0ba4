/*
 * Robolectric tests of signing in, setting up and logging out against StubService. setUp makes
 * sure the service runs and builds a fresh sign-in screen for each test. The helpers type
 * credentials, wait for either a toast or the one-time password dialog, enter a password and read
 * the red label marking. The tests cover the one-time password flow, what AccountManager stores,
 * SetupActivity's sync with its failure and retry, and logout from settings.
 */
package nl.lorbevex.pocket.account;

import static nl.lorbevex.pocket.PocketTestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.*;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

import nl.lorbevex.pocket.*;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Self;
import nl.lorbevex.pocket.stub.StubService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Kept so a test can drive the sign-in screen's lifecycle directly.
     */
    private ActivityController<AddAccountActivity> mController;
    private AddAccountActivity mSignIn;

    @Before
    public void setUp() throws Exception {
        startService();
        mController = Robolectric.buildActivity(AddAccountActivity.class).setup();
        mSignIn = mController.get();
    }

    private void type(String user, String key) {
        ((EditText) mSignIn.findViewById(R.id.user).findViewById(R.id.value)).setText(user);
        ((EditText) mSignIn.findViewById(R.id.key).findViewById(R.id.value)).setText(key);
        // Cleared so that waitFor reacts to a new toast, not one left from an earlier login.
        ShadowToast.reset();
        mSignIn.findViewById(R.id.login).performClick();
    }

    private void login(String user, String key) throws Exception {
        type(user, key);
        // A login ends in a toast on refusal or in a dialog that is not a ProgressDialog, the
        // password prompt; && binds tighter than ||, so the ProgressDialog check applies only to
        // the dialog case.
        waitFor(() -> ShadowToast.getLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    }

    private void enterOtp(String otp) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(otp);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refusal shows a toast; success starts the next activity.
        waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(mSignIn).peekNextStartedActivity() != null);
    }

    private boolean marked(int field) {
        // A field counts as marked when its label text is red.
        return ((TextView) mSignIn.findViewById(field).findViewById(R.id.label)).getCurrentTextColor() == Color.RED;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int accounts() {
        // Counts accounts of the app's type; 0 means none was added.
        return AccountManager.get(context()).getAccountsByType("nl.lorbevex.pocket").length;
    }

    @Test
    public void signInAddsAccountAndOpensSetup() throws Exception {
        login(USER, KEY);
        enterOtp(StubService.getOtp(USER));
        assertEquals(SetupActivity.class.getName(), shadowOf(mSignIn).getNextStartedActivity().getComponent().getClassName());
        AccountManager am = AccountManager.get(mSignIn);
        Account account = am.getAccountsByType("nl.lorbevex.pocket")[0];
        assertEquals(USER, account.name);
        assertEquals(KEY, am.getUserData(account, "key"));
        // The password holds the token from the service, so it must not be empty.
        assertFalse(am.getPassword(account).isEmpty());
    }

    @Test
    public void signInEndingWithTheAppInTheBackgroundStillOpensSetup() throws Exception {
        login(USER, KEY);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(StubService.getOtp(USER));
        List<Runnable> verify = new ArrayList<Runnable>();
        // Holds the verification task so it runs only after the screen is stopped.
        ShadowPausedAsyncTask.overrideExecutor(verify::add);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Paused, saved and stopped before the queued work runs, as when the user leaves during
        // the check.
        mController.pause().saveInstanceState(new Bundle()).stop();
        verify.forEach(Runnable::run);
        waitFor(() -> shadowOf(mSignIn).peekNextStartedActivity() != null);
        // Exactly one account, so finishing in the background still adds it once.
        assertEquals(1, accounts());
    }

    @Test
    public void addingAccountFromPhoneSettingsOpensSignIn() throws Exception {
        // The authenticator returns an intent for the sign-in screen instead of adding an account
        // itself.
        Intent intent = new PocketAuthenticator(context()).addAccount(null, "nl.lorbevex.pocket", null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AddAccountActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void emptyFieldRefusedKeyAndWrongOtpAreMarkedWithoutAccount() throws Exception {
        // A key of only a space counts as empty, and no dialog appears, so no request is made.
        type("", " ");
        assertTrue(marked(R.id.user) && marked(R.id.key));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The service refuses the wrong key, and both fields are marked.
        login(USER, "k-wrong");
        assertEquals(mSignIn.getString(R.string.login_key_refused), ShadowToast.getTextOfLatestToast());
        assertTrue(marked(R.id.user) && marked(R.id.key));

        login(USER, KEY);
        // A valid login clears the marks before the password prompt.
        assertFalse(marked(R.id.user) || marked(R.id.key));
        enterOtp("wrong");
        assertEquals(mSignIn.getString(R.string.login_otp_refused), ShadowToast.getTextOfLatestToast());
        // A wrong password marks both fields again and adds no account.
        assertTrue(marked(R.id.user) && marked(R.id.key));
        assertEquals(0, accounts());
        assertNull(shadowOf(mSignIn).getNextStartedActivity());
    }

    @Test
    public void setupSyncsUserDataAndOpensDashboard() throws Exception {
        signIn();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        // After the last step the counter reads 6 of 6 and the type label shows the configuration
        // step.
        assertEquals(setup.getString(R.string.sync_progress_status, 6, 6), text(setup, R.id.progress_text));
        assertEquals(setup.getString(R.string.sync_configuration), text(setup, R.id.progress_type));
        Intent next = shadowOf(setup).getNextStartedActivity();
        assertTrue(setup.isFinishing() && SetupActivity.isSetupComplete(setup));
        // The Self row holds the user data synced from the service.
        assertEquals("Brandsma", cupboard().withContext(setup).get(PocketContentProvider.getBaseUri(Self.class), Self.class).last_name);
        // With an account and setup complete, the dashboard stays open.
        assertFalse(Robolectric.buildActivity(DashboardActivity.class, next).setup().get().isFinishing());
    }

    @Test
    public void setupWithServiceDownShowsErrorAndRetrySucceeds() throws Exception {
        signIn();
        // The service is stopped so the setup sync fails.
        StubService.stop();
        SetupActivity setup;
        try {
            setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
            waitFor(() -> setup.findViewById(R.id.retry_sync).getVisibility() == View.VISIBLE);
        } finally {
            // Restarted in finally, so later tests have the service even if the wait fails.
            startService();
        }
        assertEquals(setup.getString(R.string.setup_error_title), text(setup, R.id.notification_title));
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(SetupActivity.isSetupComplete(setup));
        // While the error shows, the progress image has no animation; a retry starts it again.
        assertNull(setup.findViewById(R.id.progress_image).getAnimation());

        setup.findViewById(R.id.retry_sync).performClick();
        // The animation starts at once on the click, before the sync ends.
        assertNotNull(setup.findViewById(R.id.progress_image).getAnimation());
        waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null);
        assertTrue(SetupActivity.isSetupComplete(setup));
    }

    @Test
    public void settingsShowWebsiteVersionAndLogOutToSignIn() throws Exception {
        signInAndSetUp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.version, "1.0"), text(settings, R.id.version));
        // The website button starts an intent that carries the site address as its data.
        settings.findViewById(R.id.website).performClick();
        assertEquals("http://www.lorbevex.nl", shadowOf(settings).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.logout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the logout dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, accounts());
        // Logging out removes the account, clears setup and finishes settings.
        assertTrue(settings.isFinishing() && !SetupActivity.isSetupComplete(settings));
        DashboardActivity home = Robolectric.buildActivity(DashboardActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // A dashboard opened afterwards sends the user to sign-in, since no account remains.
        assertEquals(AddAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
