/*
 * Carries an alert to be shown, passed through unchanged.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.Alert;

public class ShowAlertEvent {

    private final Alert alert;

    public ShowAlertEvent(Alert alert) {
        this.alert = alert;
    }

    public Alert getAlert() {
        return alert;
    }
}
