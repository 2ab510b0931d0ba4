/*
 * Screen for one match prediction. The prediction comes from the "prediction" extra, and the two
 * fields hold the predicted scores. Saving sends it on a background thread and finishes with
 * RESULT_OK only on a 2xx status.
 */
package nl.lorbevex.pocket.personal;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import nl.lorbevex.pocket.BaseActivity;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.model.WkPoulePrediction;
import nl.lorbevex.pocket.net.PocketServiceClient;
import nl.lorbevex.pocket.widget.LabelValueEditText;

/**
 * Edits the predicted score of one match and saves it in the background; on success it returns
 * to the list, which reloads on start.
 */
public class BookWkPouleActivity extends BaseActivity implements View.OnClickListener {

	private WkPoulePrediction mPrediction;

	private LabelValueEditText mHome;
	private LabelValueEditText mGuest;
	private View mSave;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.book_wkpoule);

		// Always read from the intent, never from saved state.
		mPrediction = getIntent().getParcelableExtra("prediction");

		mHome = (LabelValueEditText) findViewById(R.id.pred_home);
		mGuest = (LabelValueEditText) findViewById(R.id.pred_guest);
		mHome.setLabel(mPrediction.home);
		mGuest.setLabel(mPrediction.guest);
		// The fields are filled only on first start, so recreation does not overwrite what was
		// typed with the intent's values.
		if (state == null) {
			mHome.setText(mPrediction.predhome);
			mGuest.setText(mPrediction.predguest);
		}

		mSave = findViewById(R.id.pred_save);
		mSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		final String home = mHome.getEditText().getText().toString();
		final String guest = mGuest.getEditText().getText().toString();
		// Both fields are marked on each tap, so a field that has been filled loses its mark.
		mHome.setError(home.length() == 0);
		mGuest.setError(guest.length() == 0);
		if (home.length() == 0 || guest.length() == 0) {
			return;
		}
		// The scores are stored as the typed text.
		mPrediction.predhome = home;
		mPrediction.predguest = guest;

		// Off until the answer, so one tap saves once.
		mSave.setEnabled(false);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				PocketServiceClient client = PocketServiceClient.create(getApplicationContext());
				try {
					// A null client counts as status 0, which fails just as a thrown exception
					// does.
					int code = client == null ? 0 : client.savePrediction(mPrediction);
					// Only 200 to 299 count as saved: 204 passes, 400 fails.
					return code >= 200 && code < 300;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean saved) {
				// Runs on the main thread, so the button can be changed and the screen finished
				// here.
				if (saved) {
					setResult(RESULT_OK);
					finish();
				} else {
					// The button is enabled again only on failure, so the user can retry.
					mSave.setEnabled(true);
					Toast.makeText(BookWkPouleActivity.this, R.string.book_wkpoule_failed,
							Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
