/*
 * Signals, with no data, that a Jmdns refresh has completed.
 */
package com.zalvalor.talisman.bus.event;

public class JmdnsRefreshCompletedEvent {
}
