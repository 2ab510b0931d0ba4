/*
 * Lists the projects of one client and passes a tapped project to the host. The client id arrives
 * in the fragment arguments set by newInstance. Loader 0 is either the demo loader or the network
 * loader, depending on demo mode. Each result is copied into the adapter. A null result is
 * reported to the host as a failure and shown as an empty list.
 */
package nl.lorbevex.pocket.projects;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.lorbevex.pocket.BaseListFragment;
import nl.lorbevex.pocket.R;
import nl.lorbevex.pocket.SetupActivity;
import nl.lorbevex.pocket.model.Project;

public class ProjectsFragment extends
		BaseListFragment<ProjectsFragment.ProjectsFragmentContract> implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<List<Project>> {

	/**
	 * Keeps its own copy of the projects, refilled by setProjects, and shows each project's name
	 * and id in one row.
	 */
	private static class ProjectsAdapter extends BaseAdapter {

		private static class ViewHolder {
			TextView project, code;

			/**
			 * Looks up the two standard text ids that projects_list_item must contain.
			 */
			public ViewHolder(View view) {
				this.project = (TextView) view.findViewById(android.R.id.text1);
				this.code = (TextView) view.findViewById(android.R.id.text2);
			}
		}

		private final LayoutInflater mInflater;

		private final List<Project> mProjects;

		public ProjectsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mProjects = new ArrayList<Project>(100);
		}

		@Override
		public int getCount() {
			return mProjects.size();
		}

		@Override
		public Project getItem(int position) {
			return mProjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id, so ids are not stable when the list
			// changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// New rows are inflated only when there is no recycled view; the holder saves repeated
			// lookups on reuse.
			if (view == null) {
				view = mInflater.inflate(R.layout.projects_list_item, parent,false);
				view.setTag(new ViewHolder(view));
			}
			ViewHolder holder = (ViewHolder) view.getTag();

			Project project = getItem(position);
			holder.project.setText(project.project_name);
			holder.code.setText(project.project_id);

			return view;
		}

		/**
		 * Clears and then copies, so the caller's list is not kept; it must not be null.
		 */
		public void setProjects(List<Project> projects) {
			mProjects.clear();
			mProjects.addAll(projects);
			notifyDataSetChanged();
		}
	}

	public interface ProjectsFragmentContract {
		void onLoadProjectsFailed();

		void onProjectSelected(Project project);
	}

	private ProjectsAdapter mAdapter;

	private String mClientId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This needs the arguments set by newInstance; a fragment built another way has none, and
		// this call fails.
		mClientId = getArguments().getString("client_id");

		mAdapter = new ProjectsAdapter(getActivity());

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With id 0, a recreated fragment reconnects to the loader that already exists and
		// receives its last result again.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setOnItemClickListener(this);
		getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));

	}

	public static ProjectsFragment newInstance(String clientId) {
		Bundle args = new Bundle();
		args.putString("client_id", clientId); //$NON-NLS-1$

		ProjectsFragment projectsFragment = new ProjectsFragment();
		projectsFragment.setArguments(args);
		return projectsFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Project project = mAdapter.getItem(position);
		getContract().onProjectSelected(project);
	}

	@Override
	public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
		// Chooses the loader once, when loader 0 is first created.
		return SetupActivity.isDemo(getActivity()) ? new DemoProjectsLoader(
				getActivity()) : new ProjectsLoader(getActivity(), mClientId);
	}

	@Override
	public void onLoadFinished(Loader<List<Project>> loader, List<Project> result) {
		// The adapter is attached only when the first result arrives.
		if (getListAdapter() == null)
			setListAdapter(mAdapter);

		if (result == null) {
			notifyLoadFailed();
			// A null result is both reported and replaced, so setProjects always gets a list; the
			// screen then shows zero rows.
			result = Collections.emptyList();
		}

		mAdapter.setProjects(result);
	}

	@Override
	public void onLoaderReset(Loader<List<Project>> loader) {
	}

	@Override
	public int getFragmentTitle() {
		return R.string.projects_title;
	}

	private void notifyLoadFailed() {
		getContract().onLoadProjectsFailed();
	}
}
