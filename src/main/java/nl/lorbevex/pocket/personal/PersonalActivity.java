/*
 * Hosts the personal profile fragment and answers its contract: profile data, the sick state, and
 * navigation to the leave, WkPoule, illness booking and settings screens. The illness status is
 * read from the provider in onStart and cached in mIllnessStatus, which isSick reads. Reporting
 * better writes the change through reportBetter, clears the cached flag and requests an illness
 * status sync.
 */
package nl.lorbevex.pocket.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SettingsActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.Self;
import nl.qbusict.cupboard.CupboardFactory;

public class PersonalActivity extends BaseActivity implements
        PersonalFragment.PersonalFragmentContract {

    /**
     * Reloaded on each onStart, so isSick needs onStart to have run and picks up changes made by
     * the illness screen.
     */
    private IllnessStatus mIllnessStatus;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        setContentView(R.layout.single_fragment);

        // Added only on first creation; after recreation the fragment manager restores it.
        if (state == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.single_fragment, new PersonalFragment()).commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIllnessStatus = CupboardFactory.cupboard()
                .withContext(this)
                .get(PocketContentProvider.getBaseUri(IllnessStatus.class), IllnessStatus.class);
    }

    @Override
    public Self getSelf() {
        // Read fresh from the provider on every call.
        return CupboardFactory.cupboard()
                .withContext(this)
                .get(PocketContentProvider.getBaseUri(Self.class), Self.class);
    }

    @Override
    public void onShowLeaves() {
        Intent intent = new Intent(this, LeavesActivity.class);
        startActivity(intent);
    }

    @Override
    public void onShowWkPoule() {
        Intent intent = new Intent(this, WkPouleActivity.class);
        startActivity(intent);
    }

    @Override
    public void onReportSick() {
        Intent intent = new Intent(this, BookIllnessActivity.class);
        startActivity(intent);
    }

    /**
     * Static so it runs with any Context. Only a status that is ill is changed: the flag is
     * cleared, the end set to now and changing_status set before storing; otherwise nothing is
     * written.
     */
    public static void reportBetter(Context context) {
        IllnessStatus illnessStatus = CupboardFactory.cupboard()
                .withContext(context)
                .get(PocketContentProvider.getBaseUri(IllnessStatus.class), IllnessStatus.class);
        if (illnessStatus.is_ill) {
            illnessStatus.is_ill = false;
            illnessStatus.end_time = new Date();
            illnessStatus.changing_status = true;
            CupboardFactory.cupboard().withContext(context).put(PocketContentProvider.getBaseUri(IllnessStatus.class),
                    illnessStatus);
        }
    }

    @Override
    public boolean isSick() {
        return mIllnessStatus.is_ill;
    }

    @Override
    public void onReportBetter() {
        reportBetter(this);
        // reportBetter stored a separately loaded object, so the cached copy is cleared too and
        // isSick answers false before the next onStart.
        mIllnessStatus.is_ill = false;
        requestSync(false, PocketSyncHelper.Type.ILLNESS_STATUS);
    }

    @Override
    public void onShowSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }
}
