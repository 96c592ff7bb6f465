/*
 * Signals, with no data, that the projects list should be shown.
 */
package com.zalvalor.talisman.bus.event;

public class ShowProjectsListEvent {
}
