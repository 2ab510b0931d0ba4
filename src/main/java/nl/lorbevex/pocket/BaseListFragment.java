/*
 * List-fragment counterpart of BaseFragment that shares its title key: the title resource id lives
 * in the arguments bundle, and getContract casts the host activity to T.
 */
package nl.lorbevex.pocket;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

public abstract class BaseListFragment<T> extends SherlockListFragment implements TitledFragment {

    @SuppressWarnings("unchecked")
    public T getContract() {
        return (T) getActivity();
    }

    @Override
    public int getFragmentTitle() {
        Bundle arguments = getArguments();
        int title = 0;

        if (arguments != null) {
            title = arguments.getInt(BaseFragment.KEY_FRAGMENT_TITLE, 0);
        }

        return title;
    }

    /**
     * Creates the arguments bundle on first use; getFragmentTitle reads the stored id back and
     * returns 0 when none was stored.
     */
    @Override
    public void setTitle(int title) {
        Bundle arguments = getArguments();

        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putInt(BaseFragment.KEY_FRAGMENT_TITLE, title);
    }
}
