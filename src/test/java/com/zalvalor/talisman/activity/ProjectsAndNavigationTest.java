/*
 * Covers connecting from the launcher: the projects list from a server, a project opening into its
 * navigation drawer, drilling into an item, saving page data, and the list following a server
 * rename. It also covers three failures: no listener, a listener that never speaks, and a server
 * announcing an older version. startLauncher passes the server address as a launch extra, and the
 * failure cases use plain server sockets.
 */
package com.zalvalor.talisman.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalvalor.talisman.R;
import com.zalvalor.talisman.Screens;
import com.zalvalor.talisman.StandIn;
import com.zalvalor.talisman.model.Project;
import com.zalvalor.talisman.network.TalismanServer;
import com.zalvalor.talisman.network.model.Page;
import com.zalvalor.talisman.util.LaunchArguments;
import com.zalvalor.talisman.util.TalismanSharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ProjectsAndNavigationTest {

    private final Screens screens = new Screens();

    @After
    public void disconnect() {
        screens.close();
        TalismanServer.INSTANCE.closeConnection();
    }

    private void startLauncher(String server) {
        screens.start(new Intent(RuntimeEnvironment.getApplication(), TalismanLauncherActivity.class)
                .putExtra(LaunchArguments.POLYWORKS_SERVER_KEY, server));
    }

    @Test
    public void theLauncherListsTheServersProjectsAndAProjectOpensItsNavigationAndProjectsPages() throws Exception {
        try (StandIn standIn = new StandIn()) {
            startLauncher(StandIn.SERVER);
            screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity
                    && screens.texts().contains("Engine block"));
            assertTrue(screens.texts().contains("Turbine blade"));

            screens.tap("Turbine blade");
            screens.await("the navigation screen", () -> screens.front() instanceof NavigationActivity);
            ListView drawer = screens.front().findViewById(R.id.left_drawer);
            // The projects list comes first, then the navigation pages in the order of their ids.
            assertEquals("Measure", ((Page) drawer.getAdapter().getItem(1)).getTitle());
            assertEquals("Report", ((Page) drawer.getAdapter().getItem(2)).getTitle());
            // The saved project carries port 28090, which differs from the 28081 address the
            // launcher was given.
            Project saved = new TalismanSharedPreferences(screens.front()).getLastConnectedProject();
            assertEquals("28090", saved.getPort());

            screens.tap("Pieces");
            // Tapping "Pieces" is logged as item touch 12, and its sub-level then shows "Piece A".
            screens.await("the item touch at the stand-in", () -> standIn.received("item touch 12"));
            screens.await("the sub-level", () -> screens.texts().contains("Piece A"));

            // The drawer's projects page is saved as the last one shown, over page data that cannot
            // be read back, as an interrupted write leaves it.
            RuntimeEnvironment.getApplication().openFileOutput("saved_server_data", 0).close();
            // openFileOutput with mode 0 truncates the file, so a nonzero length afterwards proves
            // that opening the page wrote it.
            drawer.performItemClick(null, 0, 0);
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("saved_server_data").length() > 0);
            // Picking the project in the first row of that page keeps its list live.
            screens.await("the projects page", () -> screens.front().findViewById(android.R.id.list) != null
                    && ((ListView) screens.front().findViewById(android.R.id.list)).getCount() > 0);
            ListView projects = screens.front().findViewById(android.R.id.list);
            // The first field of server-info is the new name, which row 0 of the open list must
            // pick up.
            projects.performItemClick(null, 0, 0);
            standIn.send("server-info Blade v2|Workspace B|Second line");
            screens.await("the list to follow the server's new name", () ->
                    "Blade v2".equals(((Project) projects.getItemAtPosition(0)).getName()));
        }
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInTheErrorView() {
        // No test here opens port 28099, so the connection fails and the list shows its error
        // view.
        startLauncher("127.0.0.1:28099");
        screens.await("the projects list", () -> screens.front() instanceof ProjectsListActivity);
        screens.await("the error view", () ->
                screens.front().findViewById(R.id.projectList_errorView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aServerThatTakesTheConnectionButNeverAnswersIsFoundUnreachable() throws Exception {
        // Port 0 lets the system pick a free port; accept is never called, so the connection
        // completes in the backlog but no byte ever comes back.
        try (ServerSocket silent = new ServerSocket(0)) {
            startLauncher("127.0.0.1:" + silent.getLocalPort());
            // Resolved from resources, so the check follows the app's own text.
            String unreachable = RuntimeEnvironment.getApplication().getString(R.string.ErrorString_8);
            screens.await("the unreachable alert", () -> screens.texts().contains(unreachable));
        }
    }

    @Test
    public void aServerOlderThanOnePointThreeIsRefusedWithItsMessage() throws Exception {
        try (ServerSocket desktop = new ServerSocket(0)) {
            Thread oldServer = new Thread(() -> {
                // Two connections are accepted before anything is written; the first one accepted
                // gets the version line.
                try (Socket messages = desktop.accept(); Socket video = desktop.accept()) {
                    byte[] version = "Talisman 001.002.000\n".getBytes(StandardCharsets.US_ASCII);
                    // Every byte of the version line is XORed with 0x55 before it is written.
                    for (int i = 0; i < version.length; i++) {
                        version[i] ^= 0x55;
                    }
                    messages.getOutputStream().write(version);
                    // Blocks until the app sends a byte or closes, which keeps the sockets open
                    // while the refusal is shown.
                    messages.getInputStream().read();
                } catch (IOException e) {
                    // the app closed the connection
                }
            });
            oldServer.start();
            screens.start(ProjectsListActivity.getIntent(RuntimeEnvironment.getApplication()));
            // The connection is opened directly on the shared server, with the projects list
            // already in front to show the refusal.
            TalismanServer.INSTANCE.openConnection("127.0.0.1", desktop.getLocalPort());
            String refusal = RuntimeEnvironment.getApplication().getString(R.string.ErrorString_6);
            screens.await("the refusal", () -> screens.texts().contains(refusal));
        }
    }
}
