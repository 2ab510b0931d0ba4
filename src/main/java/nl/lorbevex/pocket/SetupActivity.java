/*
 * First-run sync screen. On creation it stops and zeroes the stored timer, clears the setup state
 * and stops syncing for the account. It then runs PocketSyncHelper in a background AsyncTask over
 * a fixed list of types, showing a spinner and an n-of-m progress line. Success makes the account
 * syncable with automatic sync, marks setup complete and opens the dashboard; failure shows an
 * error icon, a retry button and a notification. Static helpers read and write the complete and
 * demo flags in the setup preferences used by other screens.
 */
package nl.lorbevex.pocket;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import nl.lorbevex.pocket.content.PocketSyncHelper;
import nl.lorbevex.pocket.content.PocketSyncHelper.Type;
import nl.lorbevex.pocket.dashboard.DashboardActivity;
import nl.lorbevex.pocket.time.TimerActivity;

public class SetupActivity extends BaseActivity {

	/**
	 * Synced in this order. Progress counts only the first six, so the shown total is 8 - 2 = 6,
	 * and USER and ILLNESS_STATUS run without a label of their own.
	 */
	private static final Type[] SYNC_TYPES = new Type[] { Type.ACTIVITIES, Type.LEAVE_TYPES, Type.LEAVE_REASONS,
			Type.EXPENSE_TYPES, Type.ILLNESS_REASONS, Type.CONFIG, Type.USER, Type.ILLNESS_STATUS, };
	/**
	 * Number of types begun; written on the background thread in onBeginSync and read on the main
	 * thread in setSyncStatus.
	 */
	protected int mCount;

	private TextView mProgressText;
	private TextView mProgressType;
	private Button mRetryButton;
	private ImageView mSyncError;
	private ImageView mProgress;
	/**
	 * Kept so a retry or onDestroy can cancel a task that is still running.
	 */
	private AsyncTask<Void, Type, Boolean> mSyncTask;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		setContentView(R.layout.setup);

		mProgress = (ImageView) findViewById(R.id.progress_image);
		mSyncError = (ImageView) findViewById(R.id.progress_error);
		mProgressText = (TextView) findViewById(R.id.progress_text);
		mProgressType = (TextView) findViewById(R.id.progress_type);
		mRetryButton = (Button) findViewById(R.id.retry_sync);

		// A retry runs the whole list again from the first type.
		mRetryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSync();
			}
		});

		// Stops and zeroes the timer, then commits it to the timer preferences synchronously.
		Timer timer = TimerActivity.getTimer(this);
		if (timer.isStarted())
			timer.stop();

		timer.setTime(0);
		SharedPreferences.Editor timerEdit = getSharedPreferences("timer", Context.MODE_PRIVATE).edit();
		timer.save(timerEdit);
		timerEdit.commit();

		// Clears the setup and sync preferences, demo flag included, so setup counts as incomplete
		// until the sync succeeds.
		setSetupComplete(this, false);

		mProgress.setAnimation(AnimationUtils.loadAnimation(this, R.anim.setup_spinner));

		// Stops any running sync and turns syncing off for the account; syncComplete turns both
		// back on only after a success.
		ContentResolver.cancelSync(getAccount(), "nl.lorbevex.pocket.provider");
		ContentResolver.setIsSyncable(getAccount(), "nl.lorbevex.pocket.provider", 0);
		ContentResolver.setSyncAutomatically(getAccount(), "nl.lorbevex.pocket.provider", false);

		startSync();
	}

	private void startSync() {
		mProgressText.setText("");
		mProgressType.setText("");
		mProgress.setVisibility(View.VISIBLE);
		mProgress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.setup_spinner));
		mSyncError.setVisibility(View.GONE);
		mRetryButton.setVisibility(View.GONE);
		mProgressText.setVisibility(View.VISIBLE);

		// cancel(true) interrupts the old task, and that task's onCancelled stops its helper.
		if (mSyncTask != null)
			mSyncTask.cancel(true);

		mCount = 0;
		// Shows 0 of 6 with the activities label before the background work starts.
		setSyncStatus(SYNC_TYPES[0]);

		mSyncTask = new AsyncTask<Void, Type, Boolean>() {

			PocketSyncHelper mSyncHelper;
			boolean mResult = true;

			@Override
			protected Boolean doInBackground(Void... params) {

				mCount = 0;
				mSyncHelper = new PocketSyncHelper(getApplicationContext());
				mSyncHelper.setOnSyncProgressListener(new PocketSyncHelper.SyncProgressListener() {

					@Override
					public void onSyncError(Type type, Throwable t) {
						// Any error fails setup and stops the remaining types.
						mResult = false;
						mSyncHelper.cancel();
					}

					@Override
					public void onEndSync(Type type, int result) {
						// RESULT_ERROR or a cancelled task stops the helper and fails setup.
						if (isCancelled() || result == PocketSyncHelper.RESULT_ERROR) {
							mSyncHelper.cancel();
							mResult = false;
						}
					}

					@Override
					public void onBeginSync(Type type) {
						// Counted before publishing: the third type begun makes mCount 3, and the
						// line reads 3 of 6 once onProgressUpdate runs on the main thread.
						mCount++;
						publishProgress(type);
					}
				});

				// Setup succeeds only if synchronize returns true and no callback flagged an error
				// or cancellation.
				return mSyncHelper.synchronize(SYNC_TYPES) && mResult;
			}

			@Override
			protected void onProgressUpdate(Type... values) {
				super.onProgressUpdate(values);
				setSyncStatus(values[0]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// After a cancel, AsyncTask calls onCancelled instead, so a cancelled run never
				// reaches syncComplete.
				syncComplete(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();

				if (mSyncHelper != null) {
					mSyncHelper.cancel();
				}
			}
		};

		mSyncTask.execute();
	}

	protected void syncComplete(Boolean result) {
		if (result) {
			// Reverses what onCreate switched off.
			ContentResolver.setIsSyncable(getAccount(), "nl.lorbevex.pocket.provider", 1);
			ContentResolver.setSyncAutomatically(getAccount(), "nl.lorbevex.pocket.provider", true);

			setSetupComplete(this, true);
			Intent intent = new Intent(this, DashboardActivity.class);
			startActivity(intent);
			// Goes through BaseActivity.finish, which adds the slide transition only when the
			// starting intent asked for it.
			finish();
		} else {
			mProgressText.setVisibility(View.GONE);
			mProgress.clearAnimation();
			mProgress.setVisibility(View.GONE);
			mSyncError.setVisibility(View.VISIBLE);
			mRetryButton.setVisibility(View.VISIBLE);

			// If a notification is still attached, a repeated failure adds no second one.
			showNotification(R.drawable.icon_notify_alert, R.string.setup_error_title, R.string.setup_error_message);
		}
	}

	/**
	 * Broadcast sync results are ignored here; this screen handles its own task result.
	 */
	@Override
	protected void onSyncComplete(Type type, boolean failed, int amount) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSyncTask != null)
			mSyncTask.cancel(true);
	}

	/**
	 * Left empty because setup is incomplete while this screen runs, and the base check would
	 * close it at once.
	 */
	@Override
	protected void ensureConfigured() {
	}

	private void setSyncStatus(Type type) {

		// Clamps the counter to the total: with eight types, the seventh and eighth starts both
		// show 6 of 6.
		if (mCount >= SYNC_TYPES.length - 2) // the last two types are not counted
			mCount = SYNC_TYPES.length - 2;

		mProgressText.setText(getString(R.string.sync_progress_status, mCount, SYNC_TYPES.length - 2));

		// USER and ILLNESS_STATUS have no label, so the last one shown, configuration, stays.
		if (type == Type.ACTIVITIES) {
			mProgressType.setText(R.string.sync_activities);
		} else if (type == Type.LEAVE_TYPES) {
			mProgressType.setText(R.string.sync_leave_types);
		} else if (type == Type.LEAVE_REASONS) {
			mProgressType.setText(R.string.sync_leave_reasons);
		} else if (type == Type.EXPENSE_TYPES) {
			mProgressType.setText(R.string.sync_expense_types);
		} else if (type == Type.ILLNESS_REASONS) {
			mProgressType.setText(R.string.sync_illness_reasons);
		} else if (type == Type.CONFIG) {
			mProgressType.setText(R.string.sync_configuration);
		}
	}

	public static boolean isSetupComplete(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
		return preferences.getBoolean("complete", false);
	}

	public static boolean isDemo(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
		return preferences.getBoolean("demo", false);
	}

	/**
	 * False clears the whole setup file, demo flag included, and the sync file; true only sets
	 * complete and keeps the demo flag. Writes use commit, which is synchronous.
	 */
	public static void setSetupComplete(Context context, boolean complete) {

		SharedPreferences preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
		if (!complete) {
			preferences.edit().clear().commit();
			context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().clear().commit();
		} else
			preferences.edit().putBoolean("complete", complete).commit();
	}

	public static void setDemo(Context context, boolean demo) {
		SharedPreferences preferences = context.getSharedPreferences("setup", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("demo", demo).commit();
	}
}
