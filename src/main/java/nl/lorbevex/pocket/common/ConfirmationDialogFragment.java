/*
 * Builds an alert dialog from string resource ids stored in its arguments and reports the pressed
 * button to the hosting activity, together with a caller-chosen tag. newInstance packs the ids
 * into the arguments, onCreateDialog reads them back, and onClick casts the activity to
 * ConfirmationDialogFragmentContract, so the host must implement that interface.
 */
package nl.lorbevex.pocket.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ConfirmationDialogFragment extends DialogFragment implements
	DialogInterface.OnClickListener {

    /**
     * Callbacks receive the tag given to newInstance, so one activity can tell several
     * confirmation dialogs apart.
     */
    public interface ConfirmationDialogFragmentContract {
	public void onCancel(int tag);
	public void onConfirm(int tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
	int title = getArguments().getInt("title");
	// A title id of 0 means no title; getInt also returns 0 when the key is absent.
	if (title > 0) {
	    ab.setTitle(title);
	}
	ab.setMessage(getArguments().getInt("message"));
	// Each button is added only when its id is positive, so passing 0 for negative gives a
	// one-button dialog.
	if (getArguments().getInt("positive") > 0) {
	    ab.setPositiveButton(getArguments().getInt("positive"), this);
	}
	if (getArguments().getInt("negative") > 0) {
	    ab.setNegativeButton(getArguments().getInt("negative"), this);
	}
	return ab.create();
    }

    public static ConfirmationDialogFragment newInstance(int tag, int title,int message,
	    int positive, int negative) {
	Bundle args = new Bundle();
	args.putInt("message", message);
	args.putInt("positive", positive);
	args.putInt("negative", negative);
	args.putInt("title", title);
	args.putInt("tag", tag);
	ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
	fragment.setArguments(args);
	return fragment;
    }

    /**
     * The support library's DialogFragment lacks this; removes the dialog even after state is saved.
     */
    public void dismissAllowingStateLoss() {
	getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
	if (which == DialogInterface.BUTTON_POSITIVE) {
	    ((ConfirmationDialogFragmentContract) getActivity()).onConfirm(getArguments()
		    .getInt("tag"));
	} else if (which == DialogInterface.BUTTON_NEGATIVE) {
	    ((ConfirmationDialogFragmentContract) getActivity()).onCancel(getArguments()
		    .getInt("tag"));
	}
    }

}
