/*
 * Runs a JmDNS Responder on the loopback address, which advertises the services in services.txt,
 * and resolves one of them. The resolved event goes straight to ProjectServerBrowserRunnable, as
 * JmDNS would deliver it to the app's browser. The test expects two projects in
 * ProjectServersBrowser. After standIn is sent end-projects, the list of servers must become
 * empty. The @After method removes any servers still held by the browser singleton.
 */
package com.zalvalor.talisman.network;

import static org.junit.Assert.assertEquals;

import com.jalneno.jmdns.tools.Responder;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.model.ProjectServer;
import com.zalvalor.talisman.network.thread.ProjectServerBrowserRunnable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.ServiceEventImpl;

@RunWith(RobolectricTestRunner.class)
public class ProjectServerDiscoveryTest {

    @After
    public void forgetServers() {
        // Each remaining server goes through onProjectServerDisconnected, so the singleton starts
        // the next test with no servers.
        for (ProjectServer server : ProjectServersBrowser.INSTANCE.getProjectServers()) {
            ProjectServersBrowser.INSTANCE.onProjectServerDisconnected(server);
        }
    }

    @Test
    public void aProjectServerThatTheResponderAdvertisesBringsItsProjectsUntilItEndsTheirStream() throws Exception {
        try (StandIn standIn = new StandIn(); JmDNS jmDNS = JmDNS.create(InetAddress.getLoopbackAddress())) {
            new Responder(jmDNS, "services.txt");
            // This waits up to 6000 ms for services of the type and takes the first. An empty
            // result throws ArrayIndexOutOfBoundsException here.
            ServiceInfo info = jmDNS.list("_polyworks-tps._tcp.local.", 6000)[0];

            // The service as JmDNS resolves it for the app's browser.
            new ProjectServerBrowserRunnable(RuntimeEnvironment.getApplication(), ProjectServersBrowser.INSTANCE)
                    .serviceResolved(new ServiceEventImpl((JmDNSImpl) jmDNS, info.getType(), info.getName(), info));

            // One 20 s deadline covers the projects, and removing the server gets until 20 s after
            // that deadline.
            long end = System.currentTimeMillis() + 20000;
            // The loop polls every 50 ms until two projects are present or time runs out, so the
            // assertion below shows what did arrive.
            while (ProjectServersBrowser.INSTANCE.getProjects().size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            List<String> names = ProjectServersBrowser.INSTANCE.getProjects().stream().map(Project::getName).collect(Collectors.toList());
            // Order counts too, because List.equals compares the lists element by element.
            assertEquals(List.of("Turbine blade", "Engine block"), names);

            // The server ends its project list: it leaves the list of servers.
            standIn.send("end-projects");
            while (!ProjectServersBrowser.INSTANCE.getProjectServers().isEmpty() && System.currentTimeMillis() < end + 20000) {
                Thread.sleep(50);
            }
            assertEquals(List.of(), ProjectServersBrowser.INSTANCE.getProjectServers());
        }
    }
}
