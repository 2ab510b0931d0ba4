/*
 * Drives the personal WK pool screens under Robolectric against the stub service that setUp starts
 * before each test. Each test signs in (or only marks setup complete), builds the list, booking or
 * ranking activity, waits until its asynchronous load has filled the view, then checks rows,
 * started intents and what the stub received. The helpers find list rows by game id rather than by
 * position, so the checks do not depend on the order in which the service returns matches. The
 * booking test passes its intent through a Parcel first, and the ranking test registers a second
 * user through the service client.
 */
package nl.lorbevex.pocket.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.WkPoulePrediction;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.stub.StubService;
import nl.lorbevex.pocket.widget.LabelValueEditText;

@RunWith(RobolectricTestRunner.class)
public class WkPouleTest {

    @Before
    public void setUp() throws Exception {
        PocketTestSupport.startService();
    }

    @Test
    public void personalOpensPoolListingMatchesWithTotalAndRecentMatchOpensBooking() throws Exception {
        PocketTestSupport.signInAndSetUp();
        PersonalActivity personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        personal.findViewById(R.id.wkbutton).performClick();
        // The pool activity is built from the intent the personal screen actually started, so any
        // extras it put on are kept.
        WkPouleActivity list = loaded(Robolectric.buildActivity(WkPouleActivity.class,
                shadowOf(personal).getNextStartedActivity()).setup());

        assertEquals(6, adapter(list).getCount());
        // The second argument is a game id, not a list position; the row helper looks the position
        // up first.
        View row = row(list, 1);
        assertEquals("Brazil – Croatia", text(row, R.id.teams));
        // 20:00 UTC, shown in the device's zone.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected text is built with the same pattern in the device's default zone, so the
        // check holds wherever the test runs.
        assertEquals(new SimpleDateFormat("d MMMM HH:mm").format(utc.parse("2014-06-12 20:00")), text(row, R.id.playtime));
        assertEquals("Score: 3 – 1", text(row, R.id.score));

        click(list, 4);
        Intent book = shadowOf(list).getNextStartedActivity();
        assertEquals(BookWkPouleActivity.class.getName(), book.getComponent().getClassName());
        // The booking screen receives the whole prediction as a parcelable extra, and its gameid
        // must be the clicked game's.
        assertEquals(4L, (long) ((WkPoulePrediction) book.getParcelableExtra("prediction")).gameid);

        Config config = cupboard().withContext(list).get(PocketContentProvider.getBaseUri(Config.class), Config.class);
        config.wkpoule = "0";
        cupboard().withContext(list).put(PocketContentProvider.getBaseUri(Config.class), config);
        // A new personal activity is built so it reads the changed Config; the one built earlier
        // keeps its first layout.
        personal = Robolectric.buildActivity(PersonalActivity.class).setup().get();
        assertEquals(View.GONE, personal.findViewById(R.id.wkbutton).getVisibility());
    }

    @Test
    public void savedPredictionShowsInTheList() throws Exception {
        PocketTestSupport.signInAndSetUp();
        ActivityController<WkPouleActivity> controller = Robolectric.buildActivity(WkPouleActivity.class).setup();
        WkPouleActivity list = loaded(controller);
        // Chooses a home score that differs from the stored one ("2" if it is "1", otherwise "1"),
        // so the row text can only match once the new save is shown.
        String home = "1".equals(item(list, 5).predhome) ? "2" : "1";
        click(list, 5);

        // As the system hands it over: through a Parcel.
        Parcel parcel = Parcel.obtain();
        shadowOf(list).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        final BookWkPouleActivity book = Robolectric.buildActivity(BookWkPouleActivity.class, intent).setup().get();
        assertEquals("Netherlands", text(book.findViewById(R.id.pred_home), R.id.label));
        ((LabelValueEditText) book.findViewById(R.id.pred_home)).setText(home);
        ((LabelValueEditText) book.findViewById(R.id.pred_guest)).setText("0");
        book.findViewById(R.id.pred_save).performClick();
        PocketTestSupport.waitFor(book::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());

        // Stopping and restarting the list makes it load again, which is how the saved prediction
        // should reach the row.
        controller.pause().stop().restart().resume();
        PocketTestSupport.waitFor(() -> ("Your prediction: " + home + " – 0").equals(text(row(list, 5), R.id.prediction)));
        // Exactly one prediction for game 5 must have reached the stub, so the save is not posted
        // twice.
        assertEquals(1, posted(5).size());
    }

    @Test
    public void turningKeepsOneListAndLeavingDuringALoadIsQuiet() throws Exception {
        PocketTestSupport.signInAndSetUp();
        // Recreating the activity, as a turn does, must leave one fragment in the container rather
        // than a second one added on top.
        ActivityController<WkPouleActivity> turned = Robolectric.buildActivity(WkPouleActivity.class).setup().recreate();
        loaded(turned);
        assertEquals(1, ((ViewGroup) turned.get().findViewById(R.id.single_fragment)).getChildCount());
        ActivityController<WkRankingActivity> ranking = Robolectric.buildActivity(WkRankingActivity.class).setup().recreate();
        assertEquals(1, ((ViewGroup) ranking.get().findViewById(R.id.single_fragment)).getChildCount());

        List<Runnable> loads = new ArrayList<Runnable>();
        // Every background load is held in this list instead of running, so the activity can be
        // destroyed before any of them finishes.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(WkPouleActivity.class).setup().pause().stop().destroy();
        // The held loads now complete after destroy; the test only passes if delivering their
        // results to the dead activity throws nothing.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointsAndRankingFollowTheResults() throws Exception {
        PocketTestSupport.signInAndSetUp();
        PocketServiceClient anouk = PocketServiceClient.create(PocketTestSupport.context());
        // Against the results checked below, an exact score earns 3 points, the prediction for
        // game 2 earns 1 and the one for game 3 earns none, which gives the header total of 4.
        predict(anouk, 1, "3", "1");
        predict(anouk, 2, "0", "2");
        predict(anouk, 3, "0", "0");
        // A second registered user predicts only game 1 exactly, so that user ends up with 3
        // points, one below the signed-in user.
        predict(client("pieter", "k-pieter-3307"), 1, "3", "1");

        WkPouleActivity list = loaded(Robolectric.buildActivity(WkPouleActivity.class).setup());
        assertEquals("Points: 3", text(row(list, 1), R.id.pred_points));
        assertEquals("Points: 1", text(row(list, 2), R.id.pred_points));
        assertEquals("Points: 0", text(row(list, 3), R.id.pred_points));
        assertEquals("4", text(list.getWindow().getDecorView(), R.id.points));

        list.findViewById(R.id.rankingbut).performClick();
        final WkRankingActivity ranking = Robolectric.buildActivity(WkRankingActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        final ListView rows = (ListView) ranking.findViewById(android.R.id.list);
        // The ranking loads on its own, so the test waits for at least both users' rows before
        // reading them.
        PocketTestSupport.waitFor(() -> rows.getAdapter().getCount() >= 2);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            texts.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.text1)).getText().toString());
        }
        int first = index(texts, "Anouk Brandsma (4)");
        // The signed-in user's "(4)" entry must come before the second user's "(3)" entry; a
        // missing second entry gives index -1 and fails the check too.
        assertTrue(texts.toString(), first >= 0 && first < index(texts, "Pieter Lommerse (3)"));
    }

    @Test
    public void onlyMatchesLessThanADayPastOpenAndTotalIsZeroWithoutService() throws Exception {
        // Only setup is marked complete, with no sign-in, so the load has no service: the list
        // stays empty and the total shows "0".
        SetupActivity.setSetupComplete(PocketTestSupport.context(), true);
        WkPouleActivity list = loaded(Robolectric.buildActivity(WkPouleActivity.class).setup());
        assertEquals(0, adapter(list).getCount());
        assertEquals("0", text(list.getWindow().getDecorView(), R.id.points));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long hour = 3600000, now = System.currentTimeMillis();
        // Four kick-off times: 22 hours ago, 26 hours ago, an unparseable string and one hour
        // ahead; with the offset appended they are in the service's date form.
        String[] times = {format.format(new Date(now - 22 * hour)) + "+0000",
            format.format(new Date(now - 26 * hour)) + "+0000", "soon", format.format(new Date(now + hour))};
        List<WkPoulePrediction> items = new ArrayList<WkPoulePrediction>();
        for (int i = 0; i < times.length; i++) {
            WkPoulePrediction p = new WkPoulePrediction();
            p.gameid = (long) i;
            p.playtime = times[i];
            items.add(p);
        }
        // The items are put straight into the adapter, so only the click rule is tested, not
        // loading.
        adapter(list).setItemList(items);
        boolean[] opens = new boolean[times.length];
        for (int i = 0; i < times.length; i++) {
            ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, i, i);
            opens[i] = shadowOf(list).getNextStartedActivity() != null;
        }
        // Only matches less than a day past, or still to come, open booking; the one 26 hours back
        // and the unreadable time do not.
        assertTrue(Arrays.toString(opens), Arrays.equals(new boolean[] {true, false, false, true}, opens));
    }

    @Test
    public void bookingKeepsEmptyScoreAndFailedSaveOnScreen() throws Exception {
        PocketTestSupport.signInAndSetUp();
        WkPoulePrediction p = prediction(4, null, null);
        p.home = "Argentina";
        p.guest = "Nigeria";
        // An id unknown to the stub, so a complete save is refused and the failure path runs.
        p.predid = "no-such-id";
        final BookWkPouleActivity book = Robolectric.buildActivity(BookWkPouleActivity.class,
                new Intent().putExtra("prediction", p)).setup().get();
        LabelValueEditText home = (LabelValueEditText) book.findViewById(R.id.pred_home);
        ((LabelValueEditText) book.findViewById(R.id.pred_guest)).setText("1");
        final View save = book.findViewById(R.id.pred_save);
        // Only the guest score is set; the save must stay enabled, colour the home label as an
        // error and send nothing, so no toast appears.
        save.performClick();
        assertTrue(save.isEnabled());
        assertEquals(book.getResources().getColor(R.color.label_error),
                ((TextView) home.findViewById(R.id.label)).getCurrentTextColor());
        assertNull(ShadowToast.getTextOfLatestToast());

        home.setText("2");
        save.performClick();
        // While the save is on its way the button is disabled, which blocks a second submit.
        assertFalse(save.isEnabled());
        PocketTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(book.getString(R.string.book_wkpoule_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(save.isEnabled());
        // After the failed save the toast shows, the button is enabled again and the screen stays
        // open for another try.
        assertFalse(book.isFinishing());
    }

    private static WkPouleActivity loaded(ActivityController<WkPouleActivity> controller) throws Exception {
        final WkPouleActivity list = controller.get();
        // The points header is empty until a load completes (even without the service it then
        // reads "0"), so its text serves as the sign that loading is done.
        PocketTestSupport.waitFor(() -> text(list.getWindow().getDecorView(), R.id.points).length() > 0);
        return list;
    }

    private static WkPouleAdapter adapter(WkPouleActivity list) {
        return (WkPouleAdapter) ((ListView) list.findViewById(android.R.id.list)).getAdapter();
    }

    private static int position(WkPouleActivity list, long gameid) {
        for (int i = 0; i < adapter(list).getCount(); i++) {
            // Linear search by game id; a missing game fails the test with an AssertionError
            // instead of returning -1.
            if (adapter(list).getItem(i).gameid == gameid) {
                return i;
            }
        }
        throw new AssertionError("no game " + gameid);
    }

    private static WkPoulePrediction item(WkPouleActivity list, long gameid) {
        return adapter(list).getItem(position(list, gameid));
    }

    private static View row(WkPouleActivity list, long gameid) {
        // Builds a fresh row view for that item, with no view to reuse, so its text reflects the
        // adapter's current data.
        return adapter(list).getView(position(list, gameid), null, (ListView) list.findViewById(android.R.id.list));
    }

    private static void click(WkPouleActivity list, long gameid) {
        ((ListView) list.findViewById(android.R.id.list)).performItemClick(null, position(list, gameid), 0);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int index(List<String> texts, String end) {
        for (int i = 0; i < texts.size(); i++) {
            // Ranking rows may carry text before the name, so only the end of each row is
            // compared.
            if (texts.get(i).endsWith(end)) {
                return i;
            }
        }
        return -1;
    }

    private static WkPoulePrediction prediction(long gameid, String home, String guest) {
        WkPoulePrediction p = new WkPoulePrediction();
        p.gameid = gameid;
        p.predhome = home;
        p.predguest = guest;
        return p;
    }

    private static int predict(PocketServiceClient client, long gameid, String home, String guest) throws Exception {
        // Saves through the given client, as a user would, without going through the booking
        // screen.
        return client.savePrediction(prediction(gameid, home, guest));
    }

    private static List<JsonObject> posted(long gameid) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        // Only the default test user's posts are read, filtered down to the given game.
        for (JsonObject p : StubService.getPosted(PocketTestSupport.USER, "predictions")) {
            if (p.get("gameid").getAsLong() == gameid) {
                result.add(p);
            }
        }
        return result;
    }

    private static PocketServiceClient client(String user, String key) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) PocketTestSupport.context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers the user, then exchanges the one-time password the stub issued for a token;
        // only the third client, which holds that token, can save predictions.
        new PocketServiceClient(key, null, cm).register(user);
        String token = new PocketServiceClient(key, null, cm).getToken(user, StubService.getOtp(user)).token;
        return new PocketServiceClient(key, token, cm);
    }
}
