/*
 * Reports a lost connection with its cause and whether the disconnection was manual, telling a
 * requested disconnect from an unexpected one.
 */
package com.zalvalor.talisman.bus.event;

public class ConnectionLostEvent {

    private final Throwable cause;
    private final boolean manualDisconnection;

    public ConnectionLostEvent(Throwable cause, boolean manualDisconnection) {
        this.cause = cause;
        this.manualDisconnection = manualDisconnection;
    }

    public Throwable getCause() { return cause; }

    public boolean isManualDisconnection() {
        return manualDisconnection;
    }
}
