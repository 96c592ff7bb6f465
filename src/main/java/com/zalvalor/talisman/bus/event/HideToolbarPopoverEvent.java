/*
 * Signals, with no data, that the toolbar popover should hide.
 */
package com.zalvalor.talisman.bus.event;

public class HideToolbarPopoverEvent {
}
