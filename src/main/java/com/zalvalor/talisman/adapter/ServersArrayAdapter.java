/*
 * Shows each project server as a row holding only its name. getView inflates a new row on every
 * call instead of reusing convertView, so no view state carries over between positions.
 */
package com.zalvalor.talisman.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.model.ProjectServer;

import java.util.List;

public class ServersArrayAdapter extends ArrayAdapter<ProjectServer> {

    private final Context context;
    private final List<ProjectServer> values;

    public ServersArrayAdapter(Context context, List<ProjectServer> servers) {
        super(context, R.layout.project_row, servers);
        this.context = context;
        this.values = servers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProjectServer projectServer = values.get(position);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent with attach set to false lets the row take layout parameters from the
        // list without adding it to the parent, which the list does itself.
        View rowView = inflater.inflate(R.layout.project_row, parent, false);
        TextView projectNameTextView = rowView.findViewById(R.id.projectName);
        projectNameTextView.setText(projectServer.getName());

        return rowView;
    }
}
