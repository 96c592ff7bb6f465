/*
 * Signals, with no data, that the project list was updated.
 */
package com.zalvalor.talisman.bus.event;

public class ProjectListUpdateEvent {
}
