/*
 * Checks Responder against a JmDNS bound to the loopback address: the services in a file it is
 * given are registered so that a browse finds them, and a port that isn't a number ends
 * construction with NumberFormatException. Each test gets its own JmDNS, closed afterwards.
 */
package com.jalneno.jmdns.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ResponderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private JmDNS jmDNS;

    @Before
    public void createJmDNS() throws IOException {
        jmDNS = JmDNS.create(InetAddress.getLoopbackAddress());
    }

    @After
    public void closeJmDNS() throws IOException {
        jmDNS.close();
    }

    @Test(timeout = 30000)
    public void registersEachServiceOfTheFileAndEndsAtItsEnd() throws IOException {
        // The path is relative, so services.txt is read from the working directory; list then
        // waits up to 6 s for answers.
        new Responder(jmDNS, new File("services.txt").getPath());

        ServiceInfo[] infos = jmDNS.list("_polyworks-tps._tcp.local.", 6000);
        assertEquals(1, infos.length);
        ServiceInfo info = infos[0];
        assertEquals("Talisman stand-in", info.getName());
        assertEquals(28081, info.getPort());
        assertEquals("/projects", info.getPropertyString("path"));
    }

    @Test(timeout = 30000)
    public void aPortThatIsNotANumberEndsTheReading() throws IOException {
        // TemporaryFolder makes the file new for this test and deletes it afterwards.
        File file = folder.newFile("services.txt");
        Files.write(file.toPath(), "# comment\n\nname\n_http._tcp\ntext\nport\n".getBytes());

        assertThrows(NumberFormatException.class, () -> new Responder(jmDNS, file.getPath()));
    }
}
