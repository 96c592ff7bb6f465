/*
 * Signals, with no data, that a dialog's auto-close button was pressed.
 */
package com.zalvalor.talisman.bus.event;

public class DialogAutoCloseButtonPressedEvent {
}
