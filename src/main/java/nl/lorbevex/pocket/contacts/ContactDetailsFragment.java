/*
 * Shows one contact's details, hides each row whose value is missing, and turns the remaining rows
 * into taps that the hosting activity handles through ContactDetailsFragmentContract. The contact
 * arrives as a parcelable argument from newInstance. Its favorite flag is the only state that
 * changes, and it is kept in step across the header background level, the star and unstar menu
 * items, and the saved instance state.
 */
package nl.lorbevex.pocket.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.Contact;

public class ContactDetailsFragment extends SherlockFragment {
	public interface ContactDetailsFragmentContract {
		public void setFavorite(Contact contact, boolean fav);

		public void openWebsite(String url);

		public void showDirections(String url);

		public void sendEmail(String email);

		public void callPhone(String phone);
	}

	/**
	 * Unparceled from the arguments in onCreate; afterwards only its favorite flag is changed.
	 */
	private Contact mContact;
	/**
	 * Kept so a favorite toggle can update the header's background level without re-inflating the
	 * view.
	 */
	private View mHeader;

	/**
	 * Requesting the options menu is what makes onCreateOptionsMenu and onPrepareOptionsMenu get
	 * called.
	 */
	public ContactDetailsFragment() {
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = getArguments().getParcelable("contact");

		// The saved flag overrides the one in the arguments, so a star toggled after creation
		// survives recreation.
		if (savedInstanceState != null) {
			mContact.favorite = savedInstanceState.getBoolean("favorite");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_details, container, false);
		mHeader = view.findViewById(R.id.contacts_header);
		// Level 1 marks a favorite and level 0 a regular contact; onOptionsItemSelected sets the
		// same levels when the star changes.
		mHeader.getBackground().setLevel(mContact.favorite ? 1 : 0);

		TextView name = ((TextView) view.findViewById(R.id.name));
		name.setText(mContact.getDisplayName());

		// Only persons get the silhouette icon; other contact types show the name without one.
		if (Contact.TYPE_PERSON.equals(mContact.type)) {
			name.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.icon_profile_silhouette), null, null, null);
		}

		// Each optional field follows the same pattern: a non-empty value is shown and made
		// tappable, otherwise both its label and its value view are hidden.
		if (!TextUtils.isEmpty(mContact.phone_work)) {
			TextView work = ((TextView) view.findViewById(R.id.phone_work));
			work.setText(mContact.phone_work);
			work.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContract().callPhone(mContact.phone_work);
				}
			});
		} else {
			view.findViewById(R.id.work_number_label).setVisibility(View.GONE);
			view.findViewById(R.id.phone_work).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mContact.phone_mobile)) {
			TextView mobile = ((TextView) view.findViewById(R.id.phone_mobile));
			mobile.setText(mContact.phone_mobile);
			mobile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContract().callPhone(mContact.phone_mobile);
				}
			});
		} else {
			view.findViewById(R.id.mobile_number_label).setVisibility(View.GONE);
			view.findViewById(R.id.phone_mobile).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mContact.email_work)) {
			TextView email = ((TextView) view.findViewById(R.id.email));
			email.setText(mContact.email_work);
			email.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContract().sendEmail(mContact.email_work);
				}
			});
		} else {
			view.findViewById(R.id.email_label).setVisibility(View.GONE);
			view.findViewById(R.id.email).setVisibility(View.GONE);
		}

		// The address uses hasAddress rather than an emptiness check, shows the formatted form,
		// and passes the navigation form to showDirections.
		if (mContact.hasAddress()) {
			TextView address = ((TextView) view.findViewById(R.id.address));
			address.setText(mContact.getFormattedAddress());
			address.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContract().showDirections(mContact.getNavigationAddress());
				}
			});
		} else {
			view.findViewById(R.id.address_label).setVisibility(View.GONE);
			view.findViewById(R.id.address).setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(mContact.website)) {
			TextView website = ((TextView) view.findViewById(R.id.website));
			website.setText(mContact.website);
			website.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getContract().openWebsite(mContact.website);
				}
			});
		} else {
			view.findViewById(R.id.website_label).setVisibility(View.GONE);
			view.findViewById(R.id.website).setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Precondition: the hosting activity implements ContactDetailsFragmentContract, otherwise the
	 * cast throws ClassCastException.
	 */
	protected ContactDetailsFragmentContract getContract() {
		return (ContactDetailsFragmentContract) getActivity();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contact_details, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Exactly one of the two items is visible, matching the current favorite flag.
		if (mContact.favorite) {
			menu.findItem(R.id.menu_star).setVisible(false);
			menu.findItem(R.id.menu_remove_star).setVisible(true);
		} else {
			menu.findItem(R.id.menu_star).setVisible(true);
			menu.findItem(R.id.menu_remove_star).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_star:

			// The contract persists the change first, then the local flag, header and menu follow;
			// invalidating the menu makes onPrepareOptionsMenu swap the visible item.
			getContract().setFavorite(mContact, true);
			mContact.favorite = true;
			mHeader.getBackground().setLevel(1);
			getSherlockActivity().supportInvalidateOptionsMenu();
			return true;
		case R.id.menu_remove_star:
			getContract().setFavorite(mContact, false);
			mContact.favorite = false;
			mHeader.getBackground().setLevel(0);
			getSherlockActivity().supportInvalidateOptionsMenu();
			return true;
		}
		// Unhandled items return false so the activity or other fragments can process them.
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore a favorite toggled while the fragment was shown.
		outState.putBoolean("favorite", mContact.favorite);

	}

	public static Fragment newInstance(Contact contact) {
		Bundle args = new Bundle();
		args.putParcelable("contact", contact);
		ContactDetailsFragment fragment = new ContactDetailsFragment();
		fragment.setArguments(args);
		return fragment;
	}

}
