/*
 * Robolectric tests that drive the contacts screens through their real views. They start them from
 * the dashboard, from a time registration's client pick, from demo mode, or straight from stored
 * favourites. A `@Before` hook relays provider notifications so the contact lists reload. Small
 * helpers walk the view tree, read list rows as joined text, and poll until that text matches.
 * `PocketTestSupport` supplies the context, the stub service, sign-in and `waitFor`. Contacts are
 * read and written through cupboard against the same provider URI the screens use.
 */
package nl.lorbevex.pocket.contacts;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.function.Predicate;

import nl.lorbevex.pocket.PocketTestSupport;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.TitledFragment;
import nl.lorbevex.pocket.account.AddAccountActivity;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.expenses.ReceiptPreviewFragment;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.model.Timesheet;
import nl.lorbevex.pocket.time.TimeRegistrationActivity;
import nl.lorbevex.pocket.widget.LabelValueTextView;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Contact table URI, used both for reading and writing rows and as the target of the relayed
     * change notifications.
     */
    private static final Uri CONTACTS = PocketContentProvider.getBaseUri(Contact.class);

    /**
     * Runs before every test, so any loader that watches CONTACTS reloads whenever the provider
     * notifies the base URI.
     */
    @Before
    public void relayBaseUriChanges() {
        // Android tells observers of the Contact URI about a change on the base URI; Robolectric does not.
        final ContentResolver resolver = PocketTestSupport.context().getContentResolver();
        // With notifyForDescendants false, the observer fires only for the exact base URI, so the
        // CONTACTS notification it sends does not trigger it again. The null handler makes
        // onChange run on the notifying thread.
        resolver.registerContentObserver(PocketContentProvider.BASE_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                resolver.notifyChange(CONTACTS, null, false);
            }
        });
    }

    /**
     * Depth-first pre-order walk that tests the root first and returns the first match, or null
     * when nothing matches. A plain View runs no loop because the instanceof check sits in the
     * loop condition.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches the action bar's item views by simple class name, since that class is not referenced
     * by type here. isShown skips items that are not on screen, and the title text must match
     * exactly.
     */
    private static View actionItem(Activity a, String text) {
        return find(a.getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals("ActionMenuItemView")
                && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }

    /**
     * openSearch asks for the shown item with empty title text, clicks it, and idles so the
     * expanded SearchView is in the tree before looking it up.
     */
    private static SearchView openSearch(Activity a) {
        actionItem(a, "").performClick();
        idle();
        return (SearchView) find(a.getWindow().getDecorView(), v -> v instanceof SearchView);
    }

    /**
     * Runs everything queued on the main looper, such as fragment transactions and menu rebuilds
     * posted by clicks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the adapter for a fresh view per position (convertView null), so the text reflects
     * adapter data rather than what the ListView has laid out. Every row ends in ';', so an empty
     * or missing adapter gives "" and two rows give "A;B;".
     */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            sb.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(';');
        }
        return sb.toString();
    }

    /**
     * Polls until the text matches exactly, so row order counts and any extra row keeps it
     * waiting.
     */
    private static void awaitRows(ListView list, String expected) throws Exception {
        PocketTestSupport.waitFor(() -> rows(list).equals(expected));
    }

    /**
     * Looks up one stored contact by its server id and yields null when no row has that id.
     */
    private static Contact stored(String id) {
        return cupboard().withContext(PocketTestSupport.context()).query(CONTACTS, Contact.class)
                .withSelection("id = ?", id).get();
    }

    /**
     * Returns the intent the click started, or null if it started none.
     */
    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Order matters: the stub service must run before sign-in and setup can reach it.
     */
    private static void signIn() throws Exception {
        PocketTestSupport.startService();
        PocketTestSupport.signInAndSetUp();
        // The search task writes before the list reloads, as a slow network makes it on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A timesheet dated today is passed in. Clicking the client field's value starts the contact
     * pick for a result, which callers then read from the shadow.
     */
    private static TimeRegistrationActivity registration() {
        Timesheet timesheet = new Timesheet();
        timesheet.date = new Date();
        TimeRegistrationActivity registration = Robolectric.buildActivity(TimeRegistrationActivity.class,
                new Intent().putExtra("registration", timesheet)).setup().get();
        registration.findViewById(R.id.client).findViewById(R.id.value).performClick();
        return registration;
    }

    /**
     * Only valid after a pick: the activity must be finishing with RESULT_OK, and the chosen
     * Project travels in EXTRA_PROJECT.
     */
    private static Project picked(ContactsActivity a) {
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableExtra(ContactsActivity.EXTRA_PROJECT);
    }

    /**
     * Writes a contact straight into the provider, bypassing the service. ensureSortProperty runs
     * after the fields are set, so it works from the final name and type.
     */
    private static void store(String id, String type, String name, boolean favorite, boolean customer) {
        Contact c = new Contact();
        c.id = id;
        c.type = type;
        c.name = name;
        c.favorite = favorite;
        c.customer = customer;
        c.ensureSortProperty();
        cupboard().withContext(PocketTestSupport.context()).put(CONTACTS, c);
    }

    /**
     * Index 0 of getCompoundDrawables is the left drawable; the shadow reports which resource it
     * was built from.
     */
    private static int icon(ListView list, int pos) {
        TextView row = (TextView) list.getAdapter().getView(pos, null, list);
        return shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void titleSetOnAFragmentWithoutArgumentsIsKept() {
        // Both fragment kinds must return the title set on them even though neither was given
        // arguments.
        for (TitledFragment fragment : new TitledFragment[] { new ContactsFragment(), new ReceiptPreviewFragment() }) {
            fragment.setTitle(R.string.contact_title_contacts);
            assertEquals(R.string.contact_title_contacts, fragment.getFragmentTitle());
        }
    }

    /**
     * Only the latest query's match is listed after each search. The null for c2 shows that search
     * results are listed without being stored under that id.
     */
    @Test
    public void searchListsContactAndStarKeepsItAmongFavourites() throws Exception {
        signIn();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.contacts).performClick();
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class,
                shadowOf(dashboard).getNextStartedActivity()).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        SearchView search = openSearch(a);
        search.setQuery("stroom", true);
        awaitRows(list, "Stroomkracht Energie;");
        search.setQuery("veld", true);
        awaitRows(list, "Veldhoven Logistiek;");
        assertEquals(null, stored("c2"));

        // Opening the result shows its details; the empty mobile number is hidden, and each filled
        // field starts its own intent when clicked.
        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.phone_mobile).getVisibility());
        Intent dial = clicked(a, R.id.phone_work);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:030 555 0101", dial.getDataString());
        assertEquals("mailto:info@veldhoven-logistiek.example", clicked(a, R.id.email).getDataString());
        assertEquals("Havenweg 14\n3542 AB Utrecht\nNederland", ((TextView) a.findViewById(R.id.address)).getText().toString());
        // The address lines are joined with ", " and URL-encoded into the geo query.
        assertEquals("geo:0,0?q=Havenweg%2014%2C%203542%20AB%20Utrecht%2C%20Nederland", clicked(a, R.id.address).getDataString());
        Intent web = clicked(a, R.id.website);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.veldhoven-logistiek.example", web.getDataString());

        // Starring writes in the background, so the test polls the store, then idles so the
        // rebuilt menu offers remove-star.
        actionItem(a, a.getString(R.string.contact_star)).performClick();
        PocketTestSupport.waitFor(() -> stored("c1").favorite);
        idle();
        assertTrue(actionItem(a, a.getString(R.string.contact_remove_star)) != null);
        // Back brings the list fragment back with new views, so the list and SearchView must be
        // looked up again.
        a.onBackPressed();
        idle();
        list = (ListView) a.findViewById(android.R.id.list);
        search = (SearchView) find(a.getWindow().getDecorView(), v -> v instanceof SearchView);
        // "l" lists four contacts in name order, and the starred contact is now stored as a
        // favourite.
        search.setQuery("l", true);
        awaitRows(list, "Bakkerij De Graankorrel;Mila Hoekstra;Pieter Lommerse;Veldhoven Logistiek;");
        assertTrue(stored("c1").favorite);
        // Clearing the query falls back to the favourites, which now hold only the contact just
        // starred.
        search.setQuery("", false);
        awaitRows(list, "Veldhoven Logistiek;");
        // Opened again, the favourite's header shows it from the start.
        shadowOf(list).performItemClick(0);
        idle();
        // Background level 1 on the header marks a favourite from the moment the detail opens.
        assertEquals(1, a.findViewById(R.id.contacts_header).getBackground().getLevel());
    }

    @Test
    public void pickingAClientsProjectReturnsItWithTheClient() throws Exception {
        signIn();
        TimeRegistrationActivity registration = registration();
        ShadowActivity.IntentForResult pick = shadowOf(registration).getNextStartedActivityForResult();
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, pick.intent).setup().get();
        assertEquals(a.getString(R.string.contact_title_clients), a.getTitle().toString());
        ListView list = (ListView) a.findViewById(android.R.id.list);
        openSearch(a).setQuery("e", true);
        awaitRows(list, "Stroomkracht Energie;Veldhoven Logistiek;");
        shadowOf(list).performItemClick(1);
        idle();
        // Looked up again because the project list replaced the client list under the same id.
        ListView projects = (ListView) a.findViewById(android.R.id.list);
        PocketTestSupport.waitFor(() -> projects.getAdapter() != null && projects.getAdapter().getCount() == 2);
        // The second project is returned with its client attached. Delivering that result to the
        // registration fills both its project and client labels.
        shadowOf(projects).performItemClick(1);
        Project project = picked(a);
        assertEquals("202", project.project_id);
        assertEquals("c1", project.client.id);
        shadowOf(registration).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        assertEquals("Route planning maintenance", ((LabelValueTextView) registration.findViewById(R.id.project)).getText().toString());
        assertEquals("Veldhoven Logistiek", ((LabelValueTextView) registration.findViewById(R.id.client)).getText().toString());
    }

    @Test
    public void demoPickListsEveryClientAndTheDemoProject() throws Exception {
        DashboardActivity start = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AddAccountActivity signIn = Robolectric.buildActivity(AddAccountActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        signIn.findViewById(R.id.try_demo).performClick();
        PocketTestSupport.waitFor(() -> SetupActivity.isDemo(signIn));
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class,
                shadowOf(registration()).getNextStartedActivityForResult().intent).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        awaitRows(list, "Bakkerij Het Korenveld;Fietsenmakerij De Spaak;Groenhuis Installaties;Tulpenveld Logistiek;");
        openSearch(a).setQuery("VELD", true);
        awaitRows(list, "Bakkerij Het Korenveld;Tulpenveld Logistiek;");
        // Ten contacts are stored in demo mode even though only four are listed as clients.
        assertEquals(10, cupboard().withContext(a).query(CONTACTS, Contact.class).list().size());
        shadowOf(list).performItemClick(1);
        idle();
        ListView projects = (ListView) a.findViewById(android.R.id.list);
        PocketTestSupport.waitFor(() -> projects.getAdapter() != null && projects.getAdapter().getCount() == 1);
        shadowOf(projects).performItemClick(0);
        Project project = picked(a);
        assertEquals("300008", project.project_id);
        assertEquals("O004", project.client.id);
    }

    @Test
    public void favouritesListFiltersByNameWithSectionsAndIcons() throws Exception {
        SetupActivity.setSetupComplete(PocketTestSupport.context(), true);
        store("x1", "person", "Zoë Bos", true, false);
        store("x2", "organisation", "Anker Bouw", true, true);
        store("x3", "person", "Bram Zon", false, true);
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(PocketTestSupport.context(), ContactsActivity.class)).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        awaitRows(list, "Anker Bouw;Zoë Bos;");
        ContactsCursorAdapter adapter = (ContactsCursorAdapter) list.getAdapter();
        // Section and position map both ways: "Anker Bouw" at position 0 lies in section 1, and
        // section 26 begins at position 1 with "Zoë Bos".
        assertEquals(1, adapter.getPositionForSection(26));
        assertEquals(1, adapter.getSectionForPosition(0));
        // Favourite icons differ by type: an organisation icon for "organisation" rows and a
        // contact icon for "person" rows.
        assertEquals(R.drawable.organisation_small_favorited, icon(list, 0));
        assertEquals(R.drawable.contact_small_favorited, icon(list, 1));
        SearchView search = openSearch(a);
        // Search stays within favourites: "bo" hits "Bouw" and "Bos", "ZON" finds nothing because
        // "Bram Zon" is no favourite, and "os" hits only "Bos".
        search.setQuery("bo", false);
        awaitRows(list, "Anker Bouw;Zoë Bos;");
        search.setQuery("ZON", false);
        awaitRows(list, "");
        search.setQuery("os", false);
        awaitRows(list, "Zoë Bos;");
        shadowOf(list).performItemClick(0);
        idle();
        TextView name = (TextView) a.findViewById(R.id.name);
        // A person's detail shows the silhouette icon beside the name.
        assertEquals(R.drawable.icon_profile_silhouette, shadowOf(name.getCompoundDrawables()[0]).getCreatedFromResId());
        // After removing the star and going back, the blank-query favourites list keeps only the
        // organisation.
        actionItem(a, a.getString(R.string.contact_remove_star)).performClick();
        PocketTestSupport.waitFor(() -> !stored("x1").favorite);
        a.onBackPressed();
        idle();
        ListView favourites = (ListView) a.findViewById(android.R.id.list);
        ((SearchView) find(a.getWindow().getDecorView(), v -> v instanceof SearchView)).setQuery("", false);
        awaitRows(favourites, "Anker Bouw;");
    }
}
