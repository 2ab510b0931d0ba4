/*
 * Shows a retained progress dialog while a background task replaces the provider's data with demo
 * data read from raw JSON resources. It then reports the outcome to the host activity and removes
 * itself. The task starts in onCreate and uses the application context, because the retained
 * instance can outlive its activity. It first issues a delete on the meta database URI. It then
 * queues inserts for contacts, the user, illness status, config, activities, leave types and
 * reasons, expense types, illness reasons and a leave balance, and applies them as one batch. The
 * host activity must implement SetupDemoFragmentContract.
 */
package nl.lorbevex.pocket.account;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.content.PocketContentProvider;
import nl.lorbevex.pocket.model.Activity;
import nl.lorbevex.pocket.model.Config;
import nl.lorbevex.pocket.model.Contact;
import nl.lorbevex.pocket.model.ExpenseType;
import nl.lorbevex.pocket.model.IllnessReason;
import nl.lorbevex.pocket.model.IllnessStatus;
import nl.lorbevex.pocket.model.LeaveBalance;
import nl.lorbevex.pocket.model.LeaveReason;
import nl.lorbevex.pocket.model.LeaveType;
import nl.lorbevex.pocket.model.Self;

public class SetupDemoFragment extends DialogFragment {
	
	protected static final String TAG = "SetupDemoFragment";
	
	/**
	 * Implemented by the host activity, which onPostExecute casts to this type; success is true
	 * only when every read and the batch finished without throwing.
	 */
	public interface SetupDemoFragmentContract {
		void onDemoSetupComplete(boolean success);
	}

	/**
	 * Built and started in onCreate, which a retained fragment does not rerun on rotation, so the
	 * setup runs once per instance.
	 */
	private AsyncTask<Void, Void, Boolean> mSetupTask;

	/** The application context; the retained fragment has no activity while it is recreated. */
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps this instance, and with it the running task, across configuration
		// changes.
		setRetainInstance(true);
		mContext = getActivity().getApplicationContext();
	
		mSetupTask = new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				// Runs as its own call before anything is queued, so the inserts below go into a
				// freshly cleared store rather than adding to old rows.
				mContext.getContentResolver().delete(PocketContentProvider.META_DB_URI, null, null);
			
				try {
					// Every insert is collected here and applied together by the single applyBatch
					// at the end; 100 is only the starting capacity.
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(100);
					List<Contact> contacts = readList(R.raw.democontacts, Contact.class);
					for (Contact contact : contacts) {
						contact.ensureSortProperty();
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(Contact.class), contact);
					}
					
					Self self = readSingle(R.raw.user, Self.class);
					// The user row is pinned to _id 1, as are illness status and leave balance
					// below, so each is stored as one fixed row.
					self._id = 1L;
					cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(Self.class), self);
					
					// Illness status is not read from a resource; the demo always starts with the
					// user not ill.
					IllnessStatus is = new IllnessStatus();
					is.is_ill = false;
					is._id = 1L;
					cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(IllnessStatus.class), is);
					
					Config config = readSingle(R.raw.config, Config.class);
					cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(Config.class), config);
					
					List<Activity> activities = readList(R.raw.activities, Activity.class);
					for (Activity a : activities) {
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(Activity.class), a);
					}
					
					List<LeaveType> leave_types = readList(R.raw.leave_types, LeaveType.class);
					for (LeaveType l : leave_types) {
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(LeaveType.class), l);
					}
					
					List<LeaveReason> leave_reasons = readList(R.raw.leave_reasons, LeaveReason.class);
					for (LeaveReason l : leave_reasons) {
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(LeaveReason.class), l);
					}
					
					List<ExpenseType> expense_types = readList(R.raw.expense_types, ExpenseType.class);
					for (ExpenseType l : expense_types) {
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(ExpenseType.class), l);
					}
					
					List<IllnessReason> illness_reasons = readList(R.raw.illness_reason, IllnessReason.class);
					for (IllnessReason l : illness_reasons) {
					    cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(IllnessReason.class), l);
					}
					
					LeaveBalance balance = new LeaveBalance();
					// The demo leave balance is the fixed value 23.
					balance.balance = 23;
					balance._id = 1L;
					cupboard().withOperations(ops).put(PocketContentProvider.getBaseUri(LeaveBalance.class), balance);

					// Nothing is written by the loops above; all queued operations reach the
					// provider here, addressed by this authority string.
					mContext.getContentResolver().applyBatch("nl.lorbevex.pocket.provider", ops);
				} catch (Throwable t) {
					Log.e(TAG, "Error setting up demo", t);
					return false;
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// The activity may be gone when the task ends, and the dialog with it. The callback
				// and the removal are then skipped. State may be saved already, so the removal
				// allows state loss.
				if (getActivity() != null) {
					((SetupDemoFragmentContract)getActivity()).onDemoSetupComplete(result);
					getFragmentManager().beginTransaction().remove(SetupDemoFragment.this).commitAllowingStateLoss();
				}
			}

		};
		
		// Starts immediately in onCreate, not when the dialog appears.
		mSetupTask.execute();
	}
	
	/**
	 * Expects a JSON object whose first property holds an array. It enters the object and skips
	 * that property's name unchecked, then lets Gson read each array element as element until the
	 * array ends; anything after the array is never read. Example: {"items":[{…},{…}]} gives a
	 * list of two.
	 */
	private <T> List<T> readList(int resource, Class<T> element) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(mContext.getResources().openRawResource(resource), "UTF-8"));
		Gson gson = new Gson();
		reader.beginObject();
		reader.nextName();
		reader.beginArray();
		List<T> result = new ArrayList<T>(100);
		while (reader.hasNext()) {
			T obj = gson.fromJson(reader, element);
			result.add(obj);
		}
		reader.close();
		return result;
	}
	
	/**
	 * Parses the whole resource as one object of clz; the finally block closes the reader even
	 * when parsing throws.
	 */
	private <T> T readSingle(int resource, Class<T> clz) throws Exception {
		JsonReader reader = new JsonReader(new InputStreamReader(mContext.getResources().openRawResource(resource), "UTF-8"));
		Gson gson = new Gson();
		try {
			return gson.fromJson(reader, clz);
		} finally {
			reader.close();
		}
	}
	
	@Override
	public void onDestroyView() {
		// The old dialog's late dismissal would otherwise remove this retained fragment after a
		// configuration change.
		if (getDialog() != null) {
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

	/**
	 * The dialog cannot be cancelled, so it stays up until onPostExecute removes the fragment.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    ProgressDialog dialog = new ProgressDialog(getActivity());
	    dialog.setMessage(getString(R.string.setup_demo));
	    dialog.setCancelable(false);
	    return dialog;
	}

}
