/*
 * Fetches one client's projects from PocketServiceClient on a loader thread and keeps the last
 * result in mResult. onStartLoading forces a load only while no result is stored. A failed load
 * leaves mResult null, so the next start tries again.
 */
package nl.lorbevex.pocket.projects;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import nl.lorbevex.pocket.model.Project;
import nl.lorbevex.pocket.net.PocketServiceClient;

public class ProjectsLoader extends AsyncTaskLoader<List<Project>> {

	private static final String TAG = "ProjectsLoader";

	private final String mClientId;

	private List<Project> mResult;

	public ProjectsLoader(Context context, String clientId) {
		super(context);
		mClientId = clientId;
	}

	@Override
	public List<Project> loadInBackground() {
		PocketServiceClient serviceClient = PocketServiceClient
				.create(getContext());

		// Reset first, so a failed call leaves null instead of an older list.
		mResult = null;

		try {
			mResult = serviceClient.loadProjects(mClientId);

		} catch (IOException e) {
			// The IOException is only logged; the null return makes ProjectsFragment report a
			// failure.
			Log.e(TAG, "Error loading projects", e); //$NON-NLS-1$
		}

		return mResult;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Once a list has been loaded, later starts skip the network.
		if (mResult == null)
			forceLoad();
	}
}
