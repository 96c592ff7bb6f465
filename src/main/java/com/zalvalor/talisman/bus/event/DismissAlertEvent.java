/*
 * Asks that the alert with the given id be dismissed.
 */
package com.zalvalor.talisman.bus.event;

public class DismissAlertEvent {

    private final int alertId;

    public DismissAlertEvent(int alertId) {
        this.alertId = alertId;
    }

    public int getAlertId() {
        return alertId;
    }
}
