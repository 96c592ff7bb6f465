/*
 * Lists the available project servers, lets the user pick one, and drives the reconnection to it.
 * On resume the fragment registers on the bus and builds the adapter, either from automatic
 * discovery or from the single server stored in preferences. Picking an item past the first saves
 * it as the last connected project, shows the progress bar, locks navigation and closes the
 * current connection. A manual ConnectionLostEvent then opens a connection to the saved project,
 * and a ready or failed event ends the flow. The stopProjectListRefresh flag freezes list updates
 * from discovery events between the pick and that outcome.
 */
package com.zalvalor.talisman.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.activity.NavigationActivity;
import com.zalvalor.talisman.activity.ProjectsListActivity;
import com.zalvalor.talisman.adapter.ProjectsArrayAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ConnectionFailedEvent;
import com.zalvalor.talisman.bus.event.ConnectionLostEvent;
import com.zalvalor.talisman.bus.event.ConnectionReadyEvent;
import com.zalvalor.talisman.bus.event.ProjectListUpdateEvent;
import com.zalvalor.talisman.bus.event.UpdateServerInfoEvent;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.ProjectServersBrowser;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.squareup.otto.Subscribe;

import java.util.List;

public class ProjectsListFragment extends ListFragment {
    /**
     * Rebuilt on every resume by setAdapter; updateList changes it in place.
     */
    private ProjectsArrayAdapter adapter;
    private View progressBar;
    /**
     * Set when a project is picked and reset when the connection becomes ready or fails. While it
     * is true, updateList ignores update events, so the picked row is not replaced mid-connection.
     */
    private boolean stopProjectListRefresh = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.project_list_fragment_layout, null);
        progressBar = view.findViewById(R.id.project_list_progressBar);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        TalismanBusProvider.INSTANCE.BUS.register(this);
        setAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        TalismanSharedPreferences sharedPreferences;
        Project selectedProject = (Project) l.getItemAtPosition(position);
        // The check mark moves for every row, including position 0.
        setCheckMarkToProject(selectedProject);
        // After updateList runs, row 0 is the last connected project, so picking it starts no
        // reconnect, and list updates go on.
        if(position > 0) {
            stopProjectListRefresh = true;
            disableUI();
            sharedPreferences = new TalismanSharedPreferences(getActivity());
            // Saved before the connection is closed because handleConnectionLostEvent reads it
            // back to choose the server to connect to.
            sharedPreferences.putLastConnectedProject(selectedProject);
            TalismanServer.INSTANCE.closeConnection();
        }
    }

    private void setAdapter(){
        FragmentActivity activity;
        TalismanSharedPreferences sharedPreferences;
        boolean automaticDiscovery;
        List<Project> projects;

        activity =  getActivity();
        sharedPreferences = new TalismanSharedPreferences(activity);

        automaticDiscovery = sharedPreferences.getAutomaticDiscoveryValue();
        // With automatic discovery on, every discovered project is listed; otherwise only the
        // projects for the server configured in preferences.
        if(automaticDiscovery) {
            projects = ProjectServersBrowser.INSTANCE.getProjects();
        } else {
            ProjectServer projectServer = sharedPreferences.getProjectServerValue();
            projects = ProjectServersBrowser.INSTANCE.getProjects(projectServer);
        }

        // The last connected project is passed so the adapter can mark it as checked.
        adapter = new ProjectsArrayAdapter(activity, projects, sharedPreferences.getLastConnectedProject(), false);
        setListAdapter(adapter);
    }

    private void setCheckMarkToProject(Project project){
        adapter.setCheckedProject(project);
        // notifyDataSetChanged makes the list redraw its rows so the new check mark shows.
        adapter.notifyDataSetChanged();
    }

    private void disableUI(){
        // Shows the spinner and, when the host is NavigationActivity, locks the drawer, the
        // overflow menu and the home button so navigation can't interrupt the connection switch.
        progressBar.setVisibility(View.VISIBLE);
        FragmentActivity parentActivity = getActivity();
        if(parentActivity instanceof NavigationActivity){
            NavigationActivity navigationActivity = (NavigationActivity) parentActivity;
            navigationActivity.lockDrawer(true);
            navigationActivity.disableActionBarOverflow(true);
            navigationActivity.getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    private void updateList(){
        if(!stopProjectListRefresh){
            // Rebuilds from scratch: clear, refill from the same source that setAdapter uses, then
            // put the last connected project on top and check it.
            adapter.clear();
            TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(getActivity().getApplicationContext());
            if(sharedPreferences.getAutomaticDiscoveryValue()) {
                adapter.addAll(ProjectServersBrowser.INSTANCE.getProjects());
            } else {
                ProjectServer projectServer = sharedPreferences.getProjectServerValue();
                adapter.addAll(ProjectServersBrowser.INSTANCE.getProjects(projectServer));
            }
            Project lastProjectSelected = sharedPreferences.getLastConnectedProject();
            // Inserted after the refill, so the last connected project is always at index 0,
            // matching the position check in onListItemClick.
            adapter.insert(lastProjectSelected, 0);
            adapter.setCheckedProject(lastProjectSelected);
            adapter.notifyDataSetChanged();
        }
    }


    @Subscribe
    public void handleConnectionLostEvent(ConnectionLostEvent event) {
        // Only manual disconnections lead to a reconnect; other losses fall through with no action
        // here.
        if(event.isManualDisconnection()){
            TalismanSharedPreferences sharedPreferences = new TalismanSharedPreferences(getActivity());
            Project project = sharedPreferences.getLastConnectedProject();
            String ip = project.getIp();
            // The port is stored as a string; Integer.parseInt throws NumberFormatException if it
            // is not a decimal integer, e.g. "8080" parses to 8080.
            int port = Integer.parseInt(project.getPort());
            TalismanServer.INSTANCE.openConnection(ip, port);
        }
    }

    @Subscribe
    public void handleConnectionFailedEvent(final ConnectionFailedEvent event) {
        // Undoes the busy state and lets list updates through again before the error dialog
        // appears.
        progressBar.setVisibility(View.GONE);
        stopProjectListRefresh = false;
        adapter.notifyDataSetChanged();
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setMessage(event.getMessage()).setPositiveButton(R.string.UIString_9, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Confirming relaunches the projects list activity rather than only closing the
                // dialog.
                startActivity(ProjectsListActivity.getIntent(getActivity()));
            }
        }).create();
        // Touches outside do not dismiss it; this call leaves the back key able to cancel it.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Subscribe
    public void handleConnectionReadyEvent(ConnectionReadyEvent event) {
        // A successful connection moves on to the navigation screen and reopens list updates.
        startActivity(NavigationActivity.getIntent(getActivity()));
        stopProjectListRefresh = false;
    }

    @Subscribe
    public void handleProjectListUpdateEvent(ProjectListUpdateEvent event) {
        // Discovery changes and server info changes rebuild the list the same way.
        updateList();
    }

    @Subscribe
    public void handleUpdateServerInfoEvent(UpdateServerInfoEvent event) {
        updateList();
    }
}
