/*
 * Signals, with no data, that the mode button was clicked.
 */
package com.zalvalor.talisman.bus.event;

public class ModeButtonClickedEvent {
}
