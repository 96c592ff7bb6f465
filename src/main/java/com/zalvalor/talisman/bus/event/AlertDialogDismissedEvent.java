/*
 * Reports which alert dialog was dismissed, by its alert id, and whether the dismissal belongs to
 * a disconnection; both values are fixed at construction.
 */
package com.zalvalor.talisman.bus.event;

public class AlertDialogDismissedEvent {

    private final int alertId;
    private final boolean isDisconnectionEvent;

    public AlertDialogDismissedEvent(int alertId, boolean isDisconnectionEvent) {
        this.alertId = alertId;
        this.isDisconnectionEvent = isDisconnectionEvent;
    }

    public int getAlertId() {
        return alertId;
    }

    public boolean isDisconnectionEvent() {
        return isDisconnectionEvent;
    }
}
