/*
 * Checks that the dashboard's timesheet tile and personal health block follow the stored rows and
 * update while the activity is open. setUp starts the stub service, signs in and prepares a
 * controller. Each test stores rows first and only then builds the activity through the
 * controller. Later inserts and deletes go through the provider, and the test polls until the
 * views reflect them.
 */
package nl.lorbevex.pocket.dashboard;

import static nl.lorbevex.pocket.PocketTestSupport.*;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.Uri;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import nl.lorbevex.pocket.*;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.*;
import nl.lorbevex.pocket.time.*;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * setup() is deferred to each test so rows can be stored before the dashboard first loads.
     */
    private ActivityController<DashboardActivity> mController;
    private DashboardActivity mDashboard;

    @Before
    public void setUp() throws Exception {
        startService();
        signInAndSetUp();
        mController = Robolectric.buildActivity(DashboardActivity.class);
    }

    private static Uri put(Object entity) {
        return cupboard().withContext(context()).put(PocketContentProvider.getBaseUri(entity.getClass()), entity);
    }

    /**
     * Stores a timesheet for today that carries only the given syncFlags value.
     */
    private static Uri timesheet(int syncFlags) {
        Timesheet t = new Timesheet();
        t.date = new Date();
        t.syncFlags = syncFlags;
        return put(t);
    }

    @Test
    public void tilesShowBadgesProgressAndHealth() throws Exception {
        timesheet(1);
        timesheet(1);
        Uri pending = timesheet(2);
        mDashboard = mController.setup().get();
        View tile = mDashboard.findViewById(R.id.timesheets);
        TextView badge = (TextView) tile.findViewById(R.id.badge);
        waitFor(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        // The progress bar is taken as the tile's third child, so this breaks if the tile's layout
        // order changes.
        ProgressBar progress = (ProgressBar) ((ViewGroup) tile).getChildAt(2);
        assertEquals(2, progress.getMax());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // A flag-4 row turns the badge background to the alert drawable, and deleting it restores
        // the inset one. Deleting the flag-2 row hides the progress bar.
        Uri error = timesheet(4);
        waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_alert);
        context().getContentResolver().delete(error, null, null);
        waitFor(() -> shadowOf(badge.getBackground()).getCreatedFromResId() == R.drawable.badge_inset);
        context().getContentResolver().delete(pending, null, null);
        waitFor(() -> progress.getVisibility() == View.GONE);

        // A stored illness status with is_ill set shows the health container only after an
        // asynchronous reload, and the full personal view stays hidden.
        IllnessStatus ill = new IllnessStatus();
        ill._id = 1L;
        ill.is_ill = true;
        put(ill);
        View health = mDashboard.findViewById(R.id.personal_health_container);
        assertEquals(View.GONE, health.getVisibility());
        waitFor(() -> health.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mDashboard.findViewById(R.id.personal_full).getVisibility());
    }
}
