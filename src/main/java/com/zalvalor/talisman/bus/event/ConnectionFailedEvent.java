/*
 * Reports a failed connection; getMessage returns the cause's message, which a Throwable may leave
 * null.
 */
package com.zalvalor.talisman.bus.event;

public class ConnectionFailedEvent {

    private final Throwable cause;

    public ConnectionFailedEvent(Throwable cause) {
        this.cause = cause;
    }

    public String getMessage() {
        return cause.getMessage();
    }
}
