/*
 * Hosts the contacts list in one fragment container and picks one of three modes from the
 * launching intent. ACTION_PICK returns the tapped contact's content URI, ACTION_PICK_PROJECT
 * shows that contact's projects and returns the chosen one, and any other action opens a details
 * view. Searches run in an AsyncTask that refreshes the local contact table behind the content
 * provider. Detail callbacks become view, dial and mail intents, and favorite changes become
 * provider updates on a worker thread.
 */
package nl.lorbevex.pocket.contacts;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.view.Window;

import java.io.IOException;
import java.util.List;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.TitledFragment;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.contacts.ContactDetailsFragment.ContactDetailsFragmentContract;
import nl.lorbevex.pocket.contacts.ContactsFragment.ContactsFragmentContract;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.projects.ProjectsFragment;
import nl.lorbevex.pocket.projects.ProjectsFragment.ProjectsFragmentContract;

public class ContactsActivity extends BaseActivity implements ContactsFragmentContract,
	ContactDetailsFragmentContract, ProjectsFragmentContract {
    /**
     * Custom action for choosing a client and then one of its projects; it also restricts the list
     * to customers.
     */
    public static final String ACTION_PICK_PROJECT = "nl.lorbevex.pocket.ACTION_PICK_PROJECT";
    public static final String EXTRA_CUSTOMERS_ONLY = "customers";
    public static final String EXTRA_PROJECT = "project";
    protected static final String TAG = "ContactsActivity";
    /**
     * At most one search runs at a time; a new query or onDestroy cancels the previous one.
     */
    private AsyncTask<String, Void, Void> mSearchTask;
    /**
     * Saved across recreation so onProjectSelected can still attach the client after a restart.
     */
    private Contact mSelectedContact;

    @Override
    protected void onCreate(Bundle state) {
	super.onCreate(state);

	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	
	setContentView(R.layout.single_fragment);

	Fragment fragment;
	boolean customerOnly = getIntent().getBooleanExtra(EXTRA_CUSTOMERS_ONLY, false)
		|| ACTION_PICK_PROJECT.equals(getIntent().getAction());
	// On recreation the fragment manager restores the fragment itself, so adding one here would
	// put a duplicate in the container.
	if (state == null) {
	    fragment = ContactsFragment.newInstance(customerOnly);
	    getSupportFragmentManager().beginTransaction()
		    .add(R.id.single_fragment, fragment).commit();

	    if (ACTION_PICK_PROJECT.equals(getIntent().getAction())) {
		((TitledFragment) fragment).setTitle(R.string.contact_title_clients);
	    } else {
		((TitledFragment) fragment).setTitle(R.string.contact_title_contacts);
	    }

	} else {
	    fragment = getSupportFragmentManager().findFragmentById(R.id.single_fragment);
	}
	
	getSherlock().setProgressBarIndeterminateVisibility(false);

	getSupportFragmentManager().addOnBackStackChangedListener(this);
	updateTitle(fragment);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
	if (ACTION_PICK_PROJECT.equals(getIntent().getAction())) {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	    getSupportActionBar().setHomeButtonEnabled(false);
	}
    }

    @Override
    public void onPerformSearch(String query) {
	// Do nothing if we're in demo mode.
	if (SetupActivity.isDemo(this)) {
	    return;
	}

	// cancel(true) may interrupt the running worker, and its isCancelled check then skips
	// inserting stale results.
	if (mSearchTask != null) {
	    mSearchTask.cancel(true);
	}
	mSearchTask = new AsyncTask<String, Void, Void>() {

	    @Override
	    protected void onPreExecute() {
		super.onPreExecute();
		getSherlock().setProgressBarIndeterminateVisibility(true);
	    }

	    @Override
	    protected Void doInBackground(String... params) {
		PocketServiceClient client = PocketServiceClient.create(getApplicationContext());
		if (client != null) {
		    // Delete all non-favourite contacts
		    getContentResolver().delete(PocketContentProvider.getBaseUri(Contact.class),
			    "favorite = 0", null);
		    // Non-favorites are deleted before the query runs, so when the query fails or returns
		    // null the list holds only favorites.
		    try {
			List<Contact> contacts = client.queryContacts(params[0]);
			if (contacts == null) {
			    Log.e(TAG, "No results returned");
			} else if (!isCancelled()) {
			    // Results are mapped to ContentValues with cupboard and handed to the provider in
			    // a single bulkInsert call.
			    ContentValues[] values = new ContentValues[contacts.size()];

			    for (int i = 0; i < contacts.size(); i++) {
				Contact contact = contacts.get(i);
				values[i] = cupboard().withEntity(Contact.class).toContentValues(
					contact);
			    }
			    getContentResolver().bulkInsert(
				    PocketContentProvider.getBaseUri(Contact.class), values);
			}
		    } catch (IOException e) {
			Log.e(TAG, "Error querying contacts", e);
		    }
		}
		return null;
	    }

	    @Override
	    protected void onCancelled() {
		super.onCancelled();
		getSherlock().setProgressBarIndeterminateVisibility(false);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		getSherlock().setProgressBarIndeterminateVisibility(false);
	    }

	};
	mSearchTask.execute(query);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	if (mSearchTask != null) {
	    mSearchTask.cancel(true);
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	if (mSelectedContact != null) {
	    outState.putParcelable("contact", mSelectedContact);
	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	mSelectedContact = savedInstanceState.getParcelable("contact");
    }

    @Override
    public void onContactClicked(Contact contact) {
	mSelectedContact = contact;
	// Example: under ACTION_PICK, a contact with _id 7 yields the Contact base URI with /7
	// appended as the result data.
	if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
	    Intent data = new Intent();
	    data.setData(ContentUris.withAppendedId(
		    PocketContentProvider.getBaseUri(Contact.class), contact._id));
	    setResult(RESULT_OK, data);
	    finish();
	} else if (ACTION_PICK_PROJECT.equals(getIntent().getAction())) {
	    // The projects list is keyed by the contact's id field, not its _id row key, and the back
	    // stack entry lets Back return to the list.
	    getSupportFragmentManager().beginTransaction()
		    .replace(R.id.single_fragment, ProjectsFragment.newInstance(mSelectedContact.id))
		    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
		    .commit();
	} else {
	    getSupportFragmentManager().beginTransaction()
		    .replace(R.id.single_fragment, ContactDetailsFragment.newInstance(contact))
		    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null)
		    .commit();
	}
    }

    private void startActivitySafe(Intent intent) {
	try {
	    startActivity(intent);
	} catch (ActivityNotFoundException e) {
	    Log.e(TAG, "Could not launch activity for intent " + intent);
	}
    }

    @Override
    public void openWebsite(String url) {
	if (!url.startsWith("http://") && !url.startsWith("https://")) {
	    url = "http://" + url;
	}
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.setData(Uri.parse(url));
	startActivitySafe(intent);
    }

    @Override
    public void showDirections(String url) {
	Intent intent = new Intent(Intent.ACTION_VIEW);
	// The address is appended without encoding, so the geo URI with origin 0,0 asks a map app to
	// search for that text.
	intent.setData(Uri.parse("geo:0,0?q=" + url));
	startActivitySafe(intent);
    }

    @Override
    public void sendEmail(String email) {
	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.setData(Uri.parse("mailto:" + email));
	startActivitySafe(intent);
    }

    @Override
    public void callPhone(String phone) {
	Intent intent = new Intent(Intent.ACTION_DIAL);
	intent.setData(Uri.parse("tel:" + phone));
	startActivitySafe(intent);
    }

    @Override
    public void setFavorite(final Contact contact, boolean fav) {
	final ContentValues values = new ContentValues(1);
	values.put("favorite", fav);
	// The provider update runs on a new thread, off the UI thread; only the favorite column of the
	// row with the contact's _id changes.
	new Thread() {

	    @Override
	    public void run() {
		getContentResolver().update(
			ContentUris.withAppendedId(
				PocketContentProvider.getBaseUri(Contact.class), contact._id),
			values, null, null);
	    }
	}.start();
    }

    @Override
    public void onProjectSelected(Project project) {
	// Relies on mSelectedContact having been set by onContactClicked or restored from saved state.
	project.client = mSelectedContact;
	Intent intent = new Intent();
	intent.putExtra(EXTRA_PROJECT, project);
	setResult(RESULT_OK, intent);
	finish();
    }

    @Override
    public void onLoadProjectsFailed() {
    }

}
