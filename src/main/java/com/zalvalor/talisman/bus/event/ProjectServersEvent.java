/*
 * Carries a list of project servers, stored by reference, so the receiver sees the same list the
 * sender built.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.model.ProjectServer;

import java.util.List;

public class ProjectServersEvent {

    private final List<ProjectServer> projectServers;

    public ProjectServersEvent(List<ProjectServer> projectServers) {
        this.projectServers = projectServers;
    }

    public List<ProjectServer> getProjectServers() {
        return projectServers;
    }
}
