/*
 * Settings screen that shows the app version and wires three tappable views. Two of them open the
 * same web page in an external viewer. The logout view asks for confirmation; once confirmed, it
 * removes the account unless in demo mode, clears the setup state and returns to the dashboard.
 */
package nl.lorbevex.pocket;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import nl.lorbevex.pocket.common.ConfirmationDialogFragment;

public class SettingsActivity extends BaseActivity implements View.OnClickListener,
        ConfirmationDialogFragment.ConfirmationDialogFragmentContract {

    private View mGotoWebsite;
    private View mLogout;
    private View mAfas;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.settings);

        mGotoWebsite = findViewById(R.id.website);
        mGotoWebsite.setOnClickListener(this);

        mLogout = findViewById(R.id.logout);
        mLogout.setOnClickListener(this);

        mAfas = findViewById(R.id.afas);
        mAfas.setOnClickListener(this);

        TextView version = (TextView) findViewById(R.id.version);

        // Formats the version resource with the package's versionName.
        version.setText(getString(R.string.version, getVersion()));
    }

    /**
     * Reads versionName for this app's own package; the checked lookup failure is rethrown
     * unchecked.
     */
    private String getVersion() {
        PackageManager pm = getPackageManager();

        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mGotoWebsite) {
            openWebsite("http://www.lorbevex.nl");
        } else if (v == mLogout) {
            promptLogout();
        } else if (v == mAfas) {
            openWebsite("http://www.lorbevex.nl");
        }
    }

    private void openWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the viewer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        startActivity(intent);
    }

    private void promptLogout() {
        ConfirmationDialogFragment fragment = ConfirmationDialogFragment.newInstance(
                0, 0, R.string.logout_message, R.string.confirm_logout, R.string.cancel);
        // The dialog reports back through onConfirm or onCancel on this activity, which implements
        // its contract.
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Demo mode has no account to remove; otherwise the first account is removed without a
     * callback. Clearing the setup flag erases the setup and sync preferences, so a BaseActivity
     * started afterwards closes itself in onStart unless it overrides ensureConfigured.
     */
    @Override
    public void onConfirm(int identifier) {
        if (!SetupActivity.isDemo(this)) {
            AccountManager am = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
            Account account = getAccount();

            if (account != null) {
                am.removeAccount(account, null, null);
            }
        }

        SetupActivity.setSetupComplete(this, false);

        showDashboard();
        super.finish();
    }

    /**
     * Cancelling leaves the account and setup state untouched.
     */
    @Override
    public void onCancel(int identifier) {
        // ignore
    }
}
