/*
 * Supplies a fixed list of exactly one project without any network call, for use in place of
 * ProjectsLoader in demo mode.
 */
package nl.lorbevex.pocket.projects;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Collections;
import java.util.List;

import nl.lorbevex.pocket.model.Project;

public class DemoProjectsLoader extends AsyncTaskLoader<List<Project>> {

    public DemoProjectsLoader(Context context) {
        super(context);
    }

    @Override
    public List<Project> loadInBackground() {
        Project project = new Project();
        project.project_name = "Implementatie systeem";
        project.project_id = "300008";

        // The returned list is immutable; ProjectsFragment's adapter copies its contents instead
        // of keeping it.
        return Collections.singletonList(project);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // There is no cached result, so every start loads again.
        forceLoad();
    }

}
