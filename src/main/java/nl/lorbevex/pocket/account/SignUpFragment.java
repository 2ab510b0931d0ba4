/*
 * Sign-in screen that collects a user name and key, checks that neither is blank and passes them
 * to the host through SignUpFragmentContract. The login button and the keyboard Done action on the
 * key field both go through login(). A demo button forwards to onSetupDemo when the "demo"
 * argument set by newInstance allows it.
 */
package nl.lorbevex.pocket.account;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import nl.lorbevex.pocket.BaseFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.widget.LoginLabelValue;

public class SignUpFragment extends BaseFragment<SignUpFragment.SignUpFragmentContract> {

	private LoginLabelValue mUser;
	private LoginLabelValue mKey;

	public interface SignUpFragmentContract {
		void onSetupDemo();
		void onPerformLogin(String user, String key);
	}

	/**
	 * Stores allowDemo in the arguments so it survives recreation; onCreateView reads it back
	 * under the same key.
	 */
	public static SignUpFragment newInstance(boolean allowDemo) {
		SignUpFragment fragment = new SignUpFragment();
		Bundle result = new Bundle();
		result.putBoolean("demo", allowDemo);
		fragment.setArguments(result);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup, container, false);
		
		mUser = (LoginLabelValue) view.findViewById(R.id.user);
		mKey = (LoginLabelValue) view.findViewById(R.id.key);
		// Done on the key field submits like the login button; other actions return false so
		// default handling continues.
		mKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					handled = true;
				}
				return handled;
			}
		});
		
		view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
		if (!getArguments().getBoolean("demo")) {
			// INVISIBLE keeps the button's space in the layout while hiding it.
			view.findViewById(R.id.try_demo).setVisibility(View.INVISIBLE);
		} else {
			view.findViewById(R.id.try_demo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getContract().onSetupDemo();
				}
			});
		}
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared with the view; setError and login dereference these, so they may only run while
		// the view exists.
		mUser = null;
		mKey = null;
	}
	
	public void setError(boolean error) {
		mKey.setError(error);
		mUser.setError(error);
	}
	
	protected void login() {
		// Errors from the previous attempt are cleared first, so each flag reflects only this
		// attempt; both fields are checked so both can be marked at once.
		setError(false);
		String user = mUser.getValue();
		String key = mKey.getValue();
		boolean error = false;
		
		// A whitespace-only value counts as empty, but the untrimmed value is what gets passed on.
		if ("".equals(user.trim())) {
			mUser.setError(true);
			error = true;
		}
		
		if ("".equals(key.trim())) {
			mKey.setError(true);
			error = true;
		}
		
		if (!error) {
			// The keyboard is hidden before the credentials are handed to the host.
			InputMethodManager input = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			input.hideSoftInputFromWindow(mKey.getWindowToken(), 0);
			getContract().onPerformLogin(user, key);
		}
	}

}
