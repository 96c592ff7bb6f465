/*
 * Signals, with no data, that the connection is ready.
 */
package com.zalvalor.talisman.bus.event;

public class ConnectionReadyEvent {
}
