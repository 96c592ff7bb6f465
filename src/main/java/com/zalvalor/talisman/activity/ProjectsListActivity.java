/*
 * Lists the projects offered by project servers and opens a connection to the one the user taps.
 * Projects come either from automatic discovery through ProjectServersBrowser or from one
 * preferred server, taken from launch arguments or preferences, which is watched by connection
 * threads that retry before showing an error view. Bus events drive the rest: list updates
 * schedule a delayed refresh, a ready connection moves on to NavigationActivity, and a connection
 * failure or alert restores the list. projectListAutoRefresh is cleared on a tap so updates do not
 * rebuild the list while connecting, and is set again on failure or alert.
 */
package com.zalvalor.talisman.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.adapter.ProjectsArrayAdapter;
import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ConnectionFailedEvent;
import com.zalvalor.talisman.bus.event.ConnectionReadyEvent;
import com.zalvalor.talisman.bus.event.JmdnsRefreshCompletedEvent;
import com.zalvalor.talisman.bus.event.ProjectListUpdateEvent;
import com.zalvalor.talisman.bus.event.ShowAlertEvent;
import com.zalvalor.talisman.fragment.TalismanAlertDialogFragment;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.ProjectServersBrowser;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.thread.ProjectServerConnectionRunnable;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.ProjectServerReachabilityTask;
import com.zalvalor.talisman.util.TalismanSharedPreferences;
import com.zalvalor.talisman.util.UiAutomatorHelper;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class ProjectsListActivity extends BaseActivity {
    /**
     * Retries after the first failure; with 2, a preferred server gets three attempts in total
     * before the error view appears.
     */
    private static final int NB_CONNECTION_RETRY = 2;
    /**
     * Wait between a finished jmDNS refresh and the next one.
     */
    private static final long JMDNS_REFRESH_INTERVAL_MS = 5000;
    public static final String PROJECTS_PAGE_UI_AUTOMATION_VALUE = "Projects List";
    /**
     * Delay before the list is rebuilt after a project-list update event.
     */
    private static final long REFRESH_INTERVAL_MS = 1000;

    private ProjectsArrayAdapter adapter;
    /**
     * When false, server updates and refreshes leave the adapter untouched.
     */
    private boolean projectListAutoRefresh = true;
    private View progressBar;
    private Handler handler;
    private Runnable listRefreshRunnable;
    private boolean isAutomaticDiscovery;
    /**
     * Cleared in onPause so failed connections stop retrying while the activity is not in front.
     */
    private boolean isRunning = true;
    /**
     * Set by each update event; the refresh runnable uses it to schedule one more pass.
     */
    private boolean listNeedsUpdate = false;
    private ProjectServer preferredProjectServer;
    private Thread preferredServerConnectionThread;
    private ProjectServerReachabilityTask projectServerReachabilityTask;
    /**
     * Reset to 0 by the retry button; incremented by each automatic retry.
     */
    private int retryCount = 0;

    /**
     * Creates and returns an intent to launch {@link ProjectsListActivity}
     *
     * @param context The context needed to create the intent
     * @return The intent to launch {@link ProjectsListActivity}
     */
    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, ProjectsListActivity.class);
        // Clears the task's back stack so this list becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (new LaunchArguments(this).isInAutomatedTestingMode()) {
            UiAutomatorHelper.hideStatusBar(this);
        }

        setContentView(R.layout.project_list_layout);
        progressBar = findViewById(R.id.project_list_progressBar);
        // Header and footer are added here, before setAdapter runs in onResume.
        setHeader();
        setFooter();
        setEmptyView();
        setListRefreshHandler();
        setListClickHandler();
        setTitle(R.string.UIString_1);
        addAppIconToActionBar();
    }

    /**
     * Adds the app icon to the action bar.
     */
    private void addAppIconToActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_logo);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UiAutomatorHelper.addUiAutomatorPageElementValue(this, PROJECTS_PAGE_UI_AUTOMATION_VALUE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.isRunning = true;
        TalismanBusProvider.INSTANCE.BUS.register(this);

        TalismanSharedPreferences talismanSharedPreferences = new TalismanSharedPreferences(this);
        // The stored project is cleared on every resume; a new one is stored only when the user
        // taps a project.
        talismanSharedPreferences.removeLastConnectedProject();

        // Must run first: setAdapter, setupPreferredServerListener and
        // checkProjectServerReachability all read isAutomaticDiscovery and preferredProjectServer.
        initPreferredProjectServer(talismanSharedPreferences);
        setAdapter();
        setupPreferredServerListener();
        setRequestedOrientation(talismanSharedPreferences.getPreferredOrientation());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        checkProjectServerReachability();
        // Starts a refresh; its JmdnsRefreshCompletedEvent schedules the next one, so refreshes
        // repeat every 5 seconds while the activity is registered.
        ProjectServersBrowser.INSTANCE.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.isRunning = false;
        TalismanBusProvider.INSTANCE.BUS.unregister(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cancels the task and drops it so the next resume can start a new check.
        cancelProjectServerReachabilityCheck();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(ClientSettingsActivity.getIntent(this, R.xml.offline_preferences));
                break;

            case R.id.action_help:
                startActivity(HelpActivity.getIntent(this));
                // The help entry also passes the item to super, and its result is returned.
                result = super.onOptionsItemSelected(item);
                break;

            case R.id.action_demo_video:
                // Tries the YouTube app scheme first and falls back to the web page when no
                // activity handles it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + getResources().getString(R.string.youtube_demo_video_id))));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + getResources().getString(R.string.youtube_demo_video_id))));
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setListClickHandler() {
        getListView().setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        onListItemClick(parent, view, position, id);
                    }
                });
    }

    private void onListItemClick(AdapterView<?> parent, View view, int position, long id) {
        progressBar.setVisibility(View.VISIBLE);
        showCheckMark(view);
        // Freezes the list so the tapped row and its checkmark are not cleared while the
        // connection opens.
        this.projectListAutoRefresh = false;
        TalismanSharedPreferences preferences = new TalismanSharedPreferences(this);
        Project p = (Project)parent.getItemAtPosition(position);
        preferences.putLastConnectedProject(p);
        String ip = p.getIp();
        // The port is stored as text; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int port = Integer.parseInt(p.getPort());

        TalismanServer.INSTANCE.openConnection(ip, port);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_offline_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initPreferredProjectServer(TalismanSharedPreferences talismanSharedPreferences) {
        LaunchArguments args = new LaunchArguments(this);

        // A server given as a launch argument overrides preferences and always turns automatic
        // discovery off.
        if (args.hasPolyworksServerArgument()) {
            isAutomaticDiscovery = false;
            preferredProjectServer = args.getPolyWorksServerArgument();
        } else {
            isAutomaticDiscovery = talismanSharedPreferences.getAutomaticDiscoveryValue();
            preferredProjectServer = talismanSharedPreferences.getProjectServerValue();
        }
    }

    private void setEmptyView() {
        View emptyView = getLayoutInflater().inflate(R.layout.empty_projects_list, null);
        TalismanSharedPreferences sharedPref = new TalismanSharedPreferences(this);
        // In manual mode the searching text names the configured server, with a default string
        // when its name is empty.
        if (!sharedPref.getAutomaticDiscoveryValue()) {
            TextView endpointTextView = emptyView.findViewById(R.id.searchingTextView);
            String endpointName = sharedPref.getProjectServerValue().getName();
            if (endpointName.isEmpty()) {
                endpointName = getString(R.string.AppSettings_14);
            }
            String endpointSearchText = getString(R.string.Project_2).replace("...", "") +
                    "\n" +
                    getString(R.string.Project_3) + " " + endpointName + "...";
            endpointTextView.setText(endpointSearchText);
        }

        TextView versionTextView = emptyView.findViewById(R.id.footer_version);
        versionTextView.setText(createFooterVersionLabel());

        addContentView(emptyView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A retry resets the count, swaps the error view back to loading and starts a fresh
        // connection thread.
        final Button retryButton = emptyView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryCount = 0;
                toggleErrorView(false);
                startConnection();
            }
        });

        // The list shows this view whenever the adapter has no items.
        getListView().setEmptyView(emptyView);
    }

    private ListView getListView() {
        return findViewById(R.id.list);
    }

    private void toggleErrorView(Boolean isError) {
        View emptyView = getListView().getEmptyView();
        // Loading and error views are shown one at a time.
        emptyView.findViewById(R.id.projectList_loadingView).setVisibility(isError ? View.GONE : View.VISIBLE);
        emptyView.findViewById(R.id.projectList_errorView).setVisibility(isError ? View.VISIBLE : View.GONE);
    }

    private void setFooter() {
        LaunchArguments launchArguments = new LaunchArguments(this);
        // The footer is left out in automated testing mode.
        if (!launchArguments.isInAutomatedTestingMode()) {
            View footer = getLayoutInflater().inflate(R.layout.project_list_footer, null);
            TextView versionTextView = footer.findViewById(R.id.footer_version);

            versionTextView.setText(createFooterVersionLabel());

            getListView().addFooterView(footer, null, false);
        }
    }

    private String createFooterVersionLabel() {
        String versionLabel = getString(R.string.Copyright_2);
        try {
            PackageInfo versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Appends the package versionName; "N/A" is used when the package cannot be found.
            versionLabel += " " + versionInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionLabel += " N/A";
        }
        return versionLabel;
    }

    private void setHeader() {
        View header = getLayoutInflater().inflate(R.layout.project_list_header, null);
        // Passing false makes the header row not selectable.
        getListView().addHeaderView(header, null, false);
    }

    private void setListRefreshHandler() {
        handler = new Handler();
        listRefreshRunnable = new Runnable() {
            @Override
            synchronized public void run() {
                refreshProjectList();
                handler.removeCallbacks(listRefreshRunnable);
                if(listNeedsUpdate) {
                    handler.postDelayed(listRefreshRunnable, REFRESH_INTERVAL_MS);
                    listNeedsUpdate = false;
                }
            }
        };
    }

    private void showCheckMark(View itemView) {
        View checkMark = itemView.findViewById(R.id.checkmark);
        checkMark.setVisibility(View.VISIBLE);
    }

    private void setupPreferredServerListener() {
        // Only a manually chosen, non-empty server gets a connection thread.
        if(!isAutomaticDiscovery && !preferredProjectServer.equals(ProjectServer.emptyProjectServer())) {
            preferredServerConnectionThread = getConnectionThread();
            preferredServerConnectionThread.start();
        }
    }

    private void startConnection() {
        getConnectionThread().start();
    }

    private Thread getConnectionThread() {
        return new Thread(new ProjectServerConnectionRunnable(preferredProjectServer,
                new ProjectServerConnectionRunnable.OnServerConnectionEventListener() {
                    @Override
                    public void onProjectServerChange(final ProjectServer projectServer) {
                        // The update is posted to the UI thread before the adapter is touched.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (projectListAutoRefresh) {
                                    adapter.clear();
                                    adapter.addAll(projectServer.getProjects());
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onConnectionFail(ProjectServer projectServer) {
                        // The list is refreshed even on failure.
                        refreshProjectList();
                        if (isRunning) {
                            // Once retryCount reaches the limit the error view is shown; before
                            // that a new thread is started and the count goes up.
                            if (retryCount >= NB_CONNECTION_RETRY) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleErrorView(true);
                                    }
                                });
                            } else {
                                startConnection();
                                retryCount++;
                                Log.e("ProjectListActivity", "Thread count: " + Thread.getAllStackTraces().keySet().size());
                            }
                        }
                    }
                }));
    }

    private void checkProjectServerReachability() {
        // A new reachability check starts only in manual mode, with a non-empty server and no
        // check already running.
        if(!isAutomaticDiscovery && projectServerReachabilityTask == null && !preferredProjectServer.equals(ProjectServer.emptyProjectServer())) {
            this.projectServerReachabilityTask = new ProjectServerReachabilityTask(this, preferredProjectServer);
            this.projectServerReachabilityTask.execute();
        }
    }

    private void cancelProjectServerReachabilityCheck() {
        if (this.projectServerReachabilityTask != null) {
            this.projectServerReachabilityTask.cancel(true);
            this.projectServerReachabilityTask = null;
        }
    }

    private void setAdapter() {
        List<Project> projects = new ArrayList<>();
        // In manual mode the list starts empty and is filled by refreshProjectList.
        if (isAutomaticDiscovery) {
            projects = ProjectServersBrowser.INSTANCE.getProjects();
        }
        adapter = new ProjectsArrayAdapter(this, projects, null, true);
        getListView().setAdapter(adapter);
    }

    private void showConnectionFailMessage(ConnectionFailedEvent event) {
        progressBar.setVisibility(View.GONE);
        // Unfreezes the list and closes the connection before showing the message, which has a
        // single dismiss button.
        projectListAutoRefresh = true;
        adapter.notifyDataSetChanged();
        TalismanServer.INSTANCE.closeConnection();

        String message = event.getMessage();
        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectsListActivity.this);
        builder.setMessage(message)
                .setPositiveButton(R.string.UIString_9, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    private void refreshProjectList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (projectListAutoRefresh) {
                    // Change notifications are turned off during clear and addAll, so the list
                    // redraws once, at notifyDataSetChanged.
                    adapter.setNotifyOnChange(false);
                    adapter.clear();
                    if(isAutomaticDiscovery) {
                        adapter.addAll(ProjectServersBrowser.INSTANCE.getProjects());
                    } else {
                        // The preferred server is registered with the browser before its projects
                        // are read.
                        ProjectServersBrowser.INSTANCE.addProjectServer(preferredProjectServer);
                        adapter.addAll(ProjectServersBrowser.INSTANCE.getProjects(preferredProjectServer));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void handleConnectionFailedEvent(ConnectionFailedEvent event) {
        showConnectionFailMessage(event);
    }

    @Subscribe
    public void handleConnectionReadyEvent(ConnectionReadyEvent event) {
        startActivity(NavigationActivity.getIntent(this));
        // Finishing keeps the back key from returning to this list.
        finish();
    }

    @Subscribe
    synchronized public void handleProjectListUpdateEvent(ProjectListUpdateEvent event) {
        listNeedsUpdate = true;
        // Each event posts another delayed run; the runnable collapses them.
        handler.postDelayed(listRefreshRunnable, REFRESH_INTERVAL_MS);
    }

    @Subscribe
    public void handleShowAlertEvent(ShowAlertEvent event) {
        progressBar.setVisibility(View.GONE);
        TalismanAlertDialogFragment.newInstance(event.getAlert()).show(getFragmentManager(), "alertDialog");
        adapter.notifyDataSetChanged();
        // Restores auto-refresh so the list can update again after the alert.
        projectListAutoRefresh = true;
    }

    @Subscribe
    public void handleJmdnsRefreshCompletedEvent(JmdnsRefreshCompletedEvent event) {
        // Schedules the next browser refresh, keeping the discovery loop running.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ProjectServersBrowser.INSTANCE.refresh();
            }
        }, JMDNS_REFRESH_INTERVAL_MS);
    }
}
