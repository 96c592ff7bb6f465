/*
 * Adapter that lists project servers by name and shows a check mark on the one equal to the
 * connected server. getView reads from the same list handed to ArrayAdapter and reuses rows
 * through a ViewHolder kept in the view's tag. The connected server can be replaced later; rows
 * show the change the next time they are bound.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.model.ProjectServer;

import java.util.List;

public class PolyworksServerAdapter extends ArrayAdapter<ProjectServer> {

	private final Context         context;
	private final List<ProjectServer> projectServers;
	private final LayoutInflater  inflater;
	private ProjectServer projectServerCurrentlyConnected;

	public PolyworksServerAdapter(Context context, List<ProjectServer> projectServers, ProjectServer projectServerCurrentlyConnected) {
		super(context, R.layout.server_row, projectServers);

		this.context = context;
		this.projectServers = projectServers;
		inflater = LayoutInflater.from(context);
		this.projectServerCurrentlyConnected = projectServerCurrentlyConnected;
	}

	/**
	 * Only stores the server; nothing here asks the list to redraw, so rows change on their next
	 * getView.
	 */
	public void setCurrentProjectServer(ProjectServer projectServerCurrentlyConnected) {
		this.projectServerCurrentlyConnected = projectServerCurrentlyConnected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ProjectServer projectServer = projectServers.get(position);

		View v = convertView;
		ViewHolder viewHolder;

		if (v == null) {
			viewHolder = new ViewHolder();
			v = inflater.inflate(R.layout.server_row, null);
			viewHolder.textView = v.findViewById(R.id.textView);
			viewHolder.imageView = v.findViewById(R.id.checkmark);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		viewHolder.textView.setText(projectServer.getName());

		// The match uses equals rather than identity. INVISIBLE instead of GONE keeps the check
		// mark's space, so names stay aligned.
		int visibility =  projectServerCurrentlyConnected.equals(projectServer) ? View.VISIBLE : View.INVISIBLE;
		viewHolder.imageView.setVisibility(visibility);

		return v;
	}

	private class ViewHolder {
		private TextView textView;
		private ImageView imageView;
	}
}
