package com.jalneno.jmdns.tools;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Sample mDNS service advertiser.
 * Reads service entries (name, type, text, port on consecutive lines) from a simple config file
 * and registers them; blank lines and lines starting with '#' are skipped.
 */
public class Responder {

    public Responder(final JmDNS jmDNS, final String processFileName) throws IOException {
        BufferedReader input = new BufferedReader(new FileReader(processFileName));
        try {
            String nextLine;
            do {
                String name = null;
                // Skips lines starting with '#' and lines that are empty or whitespace only.
                while ((nextLine = input.readLine()) != null && (nextLine.startsWith("#") || nextLine.trim().length() == 0)) {
                    // skip comments and blank lines
                }
                if (nextLine != null) {
                    name = nextLine;
                    String type = input.readLine();
                    String text = input.readLine();
                    // The port line is parsed before type is checked; a missing or non-numeric
                    // line throws NumberFormatException and ends reading.
                    int port = Integer.parseInt(input.readLine());
                    if (type != null) {
                        // Completes the type to a fully qualified local domain, e.g. "_http._tcp"
                        // becomes "_http._tcp.local.".
                        if (!type.endsWith(".")) {
                            type += ".";
                        }
                        if (!type.endsWith(".local.")) {
                            type += "local.";
                        }
                        ServiceInfo info = ServiceInfo.create(type, name, port, text);
                        jmDNS.registerService(info);
                    }
                }

            } while (nextLine != null);
        } finally {
            // Closed even when parsing or registration throws.
            input.close();
        }
    }

    /**
     * Main entry point.
     */
    public static void main(String[] argv) throws IOException {
        // Without an argument, services.txt is read from the working directory.
        String processFileName = "services.txt";
        if (argv.length > 0) {
            processFileName = argv[0];
        }
        new Responder(JmDNS.create(), processFileName);
    }

}
