/*
 * Carries a single project server, held as given; ProjectServersEvent carries a whole list
 * instead.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.model.ProjectServer;

public class ProjectServerEvent {

    private final ProjectServer projectServer;

    public ProjectServerEvent(ProjectServer projectServer) {
        this.projectServer = projectServer;
    }

    public ProjectServer getProjectServer() {
        return projectServer;
    }
}
