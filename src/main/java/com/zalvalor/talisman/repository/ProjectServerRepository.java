/*
 * Lists project servers advertised over mDNS: each getServers() call opens a fresh discovery
 * session, converts every service found under the one service type into a ProjectServer, and
 * closes the session before returning.
 */
package com.zalvalor.talisman.repository;

import com.zalvalor.talisman.model.ProjectServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;

public class ProjectServerRepository extends NetworkServiceRepository {

    private static final String SERVICE_TYPE = "_polyworks-tps._tcp.local.";

    public List<ProjectServer> getServers() throws ProjectServerRepositoryException {
        try {
            open();
            List<ProjectServer> result = new ArrayList<>();
            for (ServiceInfo serviceInfo : getNetworkServices(SERVICE_TYPE)) {
                result.add(ProjectServer.valueOf(serviceInfo));
            }

            close();

            return result;
        } catch (IOException e) {
            // An IOException from open() or close() is rethrown as the repository's own exception,
            // with the cause kept.
            throw new ProjectServerRepositoryException("Cannot retrieve projects", e);
        }
    }

}
