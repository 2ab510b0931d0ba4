/*
 * Robolectric test of the demo path. A first launch of DashboardActivity opens AddAccountActivity,
 * and "try demo" starts background setup whose tasks are held back by replacing the AsyncTask
 * executor. This lets the activity be recreated and stopped before the work runs. The test then
 * checks that the recreated screen still opens the dashboard with demo data, and that exit demo
 * returns to sign-in with setup no longer complete.
 */
package nl.lorbevex.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import nl.lorbevex.pocket.account.AddAccountActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.model.Contact;
import nl.qbusict.cupboard.CupboardFactory;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

    @Test
    public void tryDemoFillsDatabaseAndExitDemoReturnsToSignIn() throws Exception {
        DashboardActivity start = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Without an account the dashboard opens the sign-in screen first.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<AddAccountActivity> controller = Robolectric.buildActivity(AddAccountActivity.class, next).setup();
        // The device turns, then the user leaves the app, while the demo data is written.
        List<Runnable> setup = new ArrayList<Runnable>();
        // Tasks are queued instead of run, so the test decides when the setup work runs relative
        // to the lifecycle changes.
        ShadowPausedAsyncTask.overrideExecutor(setup::add);
        controller.get().findViewById(R.id.try_demo).performClick();
        // Idling finishes the click's main-thread work before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idle();
        // signIn is the recreated instance; the result must reach it, not the discarded one.
        AddAccountActivity signIn = controller.recreate().get();
        controller.pause().saveInstanceState(new Bundle()).stop();
        // The queued tasks run only after the stop, as if the app were in the background.
        setup.forEach(Runnable::run);
        // waitFor idles the main looper, so results posted back by the tasks are delivered.
        PocketTestSupport.waitFor(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        Intent dashboardIntent = shadowOf(signIn).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), dashboardIntent.getComponent().getClassName());
        assertTrue(SetupActivity.isDemo(signIn));
        // Any Contact row shows that the demo data was written.
        assertNotNull(CupboardFactory.cupboard().withContext(signIn)
                .query(PocketContentProvider.getBaseUri(Contact.class), Contact.class).get());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        // Both badges are expected to be hidden right after demo setup.
        assertEquals(View.GONE, dashboard.findViewById(R.id.timesheets).findViewById(R.id.badge).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.expenses).findViewById(R.id.badge).getVisibility());
        assertEquals(dashboard.getString(R.string.dashboard_start_clock),
                ((TextView) dashboard.findViewById(R.id.clock).findViewById(R.id.text)).getText().toString());
        View exit = dashboard.findViewById(R.id.exit_demo);
        assertEquals(View.VISIBLE, exit.getVisibility());
        exit.performClick();
        assertEquals(AddAccountActivity.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        // Exiting the demo also clears the setup-complete flag.
        assertTrue(!SetupActivity.isSetupComplete(dashboard));
    }
}
