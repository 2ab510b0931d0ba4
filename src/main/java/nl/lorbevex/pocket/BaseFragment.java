/*
 * Abstract base fragment that stores its title resource id in the arguments bundle under the title
 * key and returns the host activity cast to the contract type T.
 */
package nl.lorbevex.pocket;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class BaseFragment<T> extends SherlockFragment implements TitledFragment {

    static final String KEY_FRAGMENT_TITLE = "title";

    /**
     * The cast to T is unchecked, so a host that is not a T fails with ClassCastException where
     * the result is used, not here.
     */
    @SuppressWarnings("unchecked")
    public T getContract() {
        return (T) getActivity();
    }

    @Override
    public int getFragmentTitle() {
        Bundle arguments = getArguments();
        int title = 0;

        if (arguments != null) {
            title = arguments.getInt(KEY_FRAGMENT_TITLE, 0);
        }

        return title;
    }

    @Override
    public void setTitle(int title) {
        Bundle arguments = getArguments();

        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putInt(KEY_FRAGMENT_TITLE, title);
    }
}
