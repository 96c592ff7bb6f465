package com.zalvalor.talisman;

import android.content.Intent;

import com.zalvalor.talisman.activity.NavigationActivity;
import com.zalvalor.talisman.activity.TalismanLauncherActivity;
import com.zalvalor.talisman.util.LaunchArguments;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The desktop stand-in of stubs/desktop, run as its own process as a user starts it: its log lines
 * are kept, and commands go to its standard input.
 */
public class StandIn implements AutoCloseable {

    public static final String SERVER = "127.0.0.1:28081";
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    public StandIn() throws IOException, InterruptedException {
        // Runs the source file directly with the running JDK's java launcher; standard error is
        // merged into standard output, so error output lands in the same log.
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/desktop/DesktopStandIn.java", "28081").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the stand-in stopped
            }
        });
        // A daemon thread, so a reader still blocked on a live process never keeps the test JVM
        // from exiting.
        reader.setDaemon(true);
        reader.start();
        // Polls every 50 ms for up to 30 seconds; if the process exits early, startup fails at
        // once with whatever it logged.
        long end = System.currentTimeMillis() + 30000;
        while (!received("project server on HTTP port")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IOException("The stand-in did not start: " + lines);
            }
            Thread.sleep(50);
        }
    }

    /** Connects the app to the stand-in's first project, as a user does from the launcher. */
    public void openNavigation(Screens screens) {
        screens.start(new Intent(RuntimeEnvironment.getApplication(), TalismanLauncherActivity.class)
                .putExtra(LaunchArguments.POLYWORKS_SERVER_KEY, SERVER));
        screens.tap("Turbine blade");
        screens.await("the navigation screen", () -> screens.front() instanceof NavigationActivity);
    }

    /** Waits, running the app, for a line of the stand-in's log. */
    public void await(Screens screens, String fragment) {
        // When the wait fails with an AssertionError, it is rethrown with the whole log appended
        // and the first error kept as its cause.
        try {
            screens.await("\"" + fragment + "\" at the stand-in", () -> received(fragment));
        } catch (AssertionError e) {
            synchronized (lines) {
                throw new AssertionError(e.getMessage() + "; the stand-in logged " + lines, e);
            }
        }
    }

    public boolean received(String fragment) {
        return count(fragment) > 0;
    }

    /**
     * Counts every matching line, so a message logged twice counts 2; tests compare counts to tell
     * a new event from an earlier one.
     */
    public long count(String fragment) {
        synchronized (lines) {
            return lines.stream().filter(line -> line.contains(fragment)).count();
        }
    }

    /** The position of the first log line that holds the fragment, or -1. */
    public int indexOf(String fragment) {
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(fragment)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * The newline ends the command line, and the flush pushes it to the process at once instead of
     * leaving it in the stream's buffer.
     */
    public void send(String command) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
