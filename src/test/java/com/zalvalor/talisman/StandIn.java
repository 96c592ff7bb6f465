package com.zalvalor.talisman;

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
        reader.setDaemon(true);
        reader.start();
        long end = System.currentTimeMillis() + 30000;
        while (!received("project server on HTTP port")) {
            if (System.currentTimeMillis() > end || !process.isAlive()) {
                throw new IOException("The stand-in did not start: " + lines);
            }
            Thread.sleep(50);
        }
    }

    public boolean received(String fragment) {
        synchronized (lines) {
            return lines.stream().anyMatch(line -> line.contains(fragment));
        }
    }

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
