package com.zalvalor.talisman.network;

import java.util.Locale;

/**
 * Version of the protocol spoken with the project server, written as "Talisman 001.002.000";
 * with its line end that makes the 21 bytes the server sends.
 */
public class TalismanProtocolVersion {

    private final int major;
    private final int minor;
    private final int revision;

    public TalismanProtocolVersion(int major, int minor, int revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "Talisman %03d.%03d.%03d", major, minor, revision);
    }
}
