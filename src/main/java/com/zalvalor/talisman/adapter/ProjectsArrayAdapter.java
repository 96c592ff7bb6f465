/*
 * Adapter for saved projects. The currently connected project, if any, is inserted as the first
 * row. Each row shows the name, the workspace, a detail line of user, label and host, a
 * server-type icon, and a check mark on rows matching the connected project on four fields. In
 * automated testing mode, fixed test values replace the real user and host in the detail line.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.util.ImageLoader;
import com.zalvalor.talisman.util.LaunchArguments;

import java.util.List;

public class ProjectsArrayAdapter extends ArrayAdapter<Project> {

	/**
	 * Shown in place of the real host and user while LaunchArguments reports automated testing
	 * mode.
	 */
	private static final String TEST_HOST = "testmachine";
	private static final String TEST_USER = "testing";

	private final Context context;
	private final List<Project> values;
	private final LaunchArguments launchArguments;
	private Project currentlyConnectedProject;
	/**
	 * Picks the row layout once for the whole adapter, so recycled views always have the expected
	 * children.
	 */
	private final boolean isUsingCustomDividers;

	public ProjectsArrayAdapter(Context context, List<Project> values, Project currentlyConnectedProject, boolean isUsingCustomDividers) {
		super(context, R.layout.project_row, values);

		this.context = context;
		this.values = values;
		this.currentlyConnectedProject = currentlyConnectedProject;
		launchArguments = new LaunchArguments(context);
		this.isUsingCustomDividers = isUsingCustomDividers;

		// ArrayAdapter keeps the list it is given, so this insert goes into the same list that
		// values refers to. As a result, values.get(position) in getView sees the connected
		// project at row 0, and the count grows by one.
		if (currentlyConnectedProject != null) {
			insert(currentlyConnectedProject, 0);
		}
	}

	/**
	 * Changes only which rows get the check mark; it neither inserts the project at the top nor
	 * redraws the list.
	 */
	public void setCheckedProject(Project project) {
		this.currentlyConnectedProject = project;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Project value = values.get(position);
		Resources res = getContext().getResources();

		View v = convertView;
		ViewHolder viewHolder;

		if (v == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layoutId = isUsingCustomDividers ? R.layout.project_row_with_dividers : R.layout.project_row;
			v = inflater.inflate(layoutId, parent, false);

			viewHolder.projectName = v.findViewById(R.id.projectName);
			viewHolder.workspace = v.findViewById(R.id.workspace);
			viewHolder.details = v.findViewById(R.id.detail);
			viewHolder.projectIcon = v.findViewById(R.id.project_type_image);
			viewHolder.checkMark = v.findViewById(R.id.checkmark);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		viewHolder.projectName.setText(value.getName());
		viewHolder.workspace.setText(value.getWorkspace());

		// For user "op" and host "bench2", the detail line reads "(op <label> bench2)", where
		// <label> is this resource string.
		final String projectLabel = res.getString(R.string.Project_3);

		if (launchArguments.isInAutomatedTestingMode()) {
			viewHolder.details.setText("(" + TEST_USER + " " + projectLabel + " " + TEST_HOST + ")");
		} else {
			viewHolder.details.setText("(" + value.getUsername() + " " + projectLabel + " " + value.getHostname() + ")");
		}

		viewHolder.projectIcon.setImageDrawable(ImageLoader.serverTypeDrawable(context, value.getServerType()));

		// Reset on every bind, because a recycled row may still show the mark from its previous
		// project.
		viewHolder.checkMark.setVisibility(View.INVISIBLE);

		if (currentlyConnectedProject != null) {
			// The rows are matched field by field, not by identity. So the inserted copy at row 0
			// and any list entry with the same name, hostname, IP and port both show the mark.
			if (currentlyConnectedProject.getName().equals(value.getName())
					&& currentlyConnectedProject.getHostname().equals(value.getHostname())
					&& currentlyConnectedProject.getIp().equals(value.getIp())
					&& currentlyConnectedProject.getPort().equals(value.getPort())
					) {
				viewHolder.checkMark.setVisibility(View.VISIBLE);
			}
		}


		return v;
	}

	private class ViewHolder {
		private TextView projectName;
		private TextView workspace;
		private TextView details;
		private ImageView projectIcon;
		private ImageView checkMark;
	}
}
