/*
 * Keeps the single shared registry of discovered project servers, keyed by each server's IP
 * address. A background thread runs ProjectServerBrowserRunnable, which reports servers back
 * through the three listener callbacks; each callback updates the map and posts bus events so
 * listeners reload servers or projects. init must run before startBrowsing, and stopBrowsing halts
 * the runnable, clears the map and posts an update. Queries return copies, so callers can change
 * their lists without touching the registry.
 */
package com.zalvalor.talisman.network;

import android.content.Context;
import android.util.Log;

import com.zalvalor.talisman.bus.TalismanBusProvider;
import com.zalvalor.talisman.bus.event.ProjectListUpdateEvent;
import com.zalvalor.talisman.bus.event.ProjectServersEvent;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.thread.ProjectServerBrowserRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum ProjectServersBrowser implements ProjectServerBrowserRunnable.ProjectServerBrowserEventListener {

    INSTANCE;

    private static final String TAG = ProjectServersBrowser.class.getSimpleName();

    private boolean isRunning;
    private ProjectServerBrowserThread projectServerBrowserThread;

    /**
     * Keys come from getIpAddress, so two servers resolving to the same address replace each
     * other, and one whose lookup failed is stored under an empty string.
     */
    private final Map<String, ProjectServer> projectServers = Collections.synchronizedMap(new ConcurrentHashMap<String, ProjectServer>());

    ProjectServersBrowser() {
        this.isRunning = false;
    }

    public void init(Context context) {
        Log.i(TAG, "Inititalize ProjectServersBrowser");
        // A Thread object can be started only once, so a fresh init is needed before browsing can
        // start again after the thread has ended.
        projectServerBrowserThread = new ProjectServerBrowserThread(new ProjectServerBrowserRunnable(context, this));
        projectServerBrowserThread.setName("ProjectServerBrowserRunnable");
    }

    public void startBrowsing() {
        // Starts only when init has created the thread, it is not alive, and no earlier start is
        // recorded.
        if (projectServerBrowserThread != null && !projectServerBrowserThread.isAlive() && !isRunning) {
            Log.i(TAG, "Starting projectServerBrowserThread");
            projectServerBrowserThread.start();
            isRunning = true;
        }
    }

    /*
     * Stop thread and resets our state.
     */
    public void stopBrowsing() {
        if (projectServerBrowserThread != null) {
            // halt asks the runnable to stop its loop and interrupt wakes it if blocked; clearing
            // the map and posting afterwards lets listeners see an empty list.
            projectServerBrowserThread.halt();
            projectServerBrowserThread.interrupt();
            projectServers.clear();
            isRunning = false;
            TalismanBusProvider.INSTANCE.BUS.post(new ProjectListUpdateEvent());
        }
    }

    public boolean isBrowsing() {
        return projectServerBrowserThread != null && isRunning;
    }

    /**
     * Flattens the projects of every known server into one new list, in map iteration order.
     */
    public List<Project> getProjects() {
        List<Project> projects = new ArrayList<>();

        for(ProjectServer ps : getProjectServers()) {
            projects.addAll(ps.getProjects());
        }
        Log.i(TAG, "getProjects size:" + projects.size());

        return projects;
    }

    public void addProjectServer(ProjectServer projectServer) {
        projectServers.put(projectServer.getIpAddress(), projectServer);
    }

    public List<ProjectServer> getProjectServers() {
        return new ArrayList<>(projectServers.values());
    }

    @Override
    public void onProjectServerChange(ProjectServer projectServer) {
        Log.i(TAG, "onProjectServerChange: " + projectServer.getName());
            // A change replaces the entry under the server's address and posts only a project-list
            // update, not a new server list.
            projectServers.put(projectServer.getIpAddress(), projectServer);
            TalismanBusProvider.INSTANCE.BUS.post(new ProjectListUpdateEvent());
    }

    @Override
    public void onProjectServerConnected(ProjectServer projectServer) {
        Log.i(TAG, "onProjectServerConnected: " + projectServer.getName());
        projectServers.put(projectServer.getIpAddress(), projectServer);
        // A connection posts the refreshed server snapshot first, then a project-list update.
        TalismanBusProvider.INSTANCE.BUS.post(new ProjectServersEvent(getProjectServers()));
        TalismanBusProvider.INSTANCE.BUS.post(new ProjectListUpdateEvent());
    }

    @Override
    public void onProjectServerDisconnected(ProjectServer projectServer) {
        Log.i(TAG, "onProjectServerDisconnected: " + projectServer.getName());
        // Removal is by address, so a disconnect whose address now resolves differently leaves the
        // old entry in place.
        projectServers.remove(projectServer.getIpAddress());
        TalismanBusProvider.INSTANCE.BUS.post(new ProjectServersEvent(getProjectServers()));
        TalismanBusProvider.INSTANCE.BUS.post(new ProjectListUpdateEvent());
    }

    public List<Project> getProjects(ProjectServer projectServer) {
        ProjectServer retServer = projectServers.get(projectServer.getIpAddress());
        if(retServer == null) {
            for(ProjectServer currentServer : projectServers.values()) {
                if(currentServer.getIpAddress().equals(projectServer.getName())) {
                    retServer = currentServer;
                    break;
                }
            }
        }
        // An unknown server yields an empty list rather than null.
        return retServer == null ? new ArrayList<Project>() : new ArrayList<>(retServer.getProjects());
    }

    public void refresh(){
        if (projectServerBrowserThread != null)
            projectServerBrowserThread.refresh();
    }

    /**
     * Wraps the runnable so the browser can start it as a named thread and forward stop and
     * refresh requests to it.
     */
    private class ProjectServerBrowserThread extends Thread {
        private final ProjectServerBrowserRunnable runnable;

        public ProjectServerBrowserThread(ProjectServerBrowserRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }

        public void halt(){
            runnable.stop();
        }

        public void refresh(){
            runnable.refresh();
        }
    }
}
