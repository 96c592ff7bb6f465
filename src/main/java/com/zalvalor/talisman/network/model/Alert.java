/*
 * Holds an alert to show: a type byte, a view id, a message and a list of button labels. The
 * constructor is private, so valueOf, which copies from a parsed Struct.Alert, and
 * DisconnectionErrorAlert, which builds a one-button alert, are the only ways to create one.
 */
package com.zalvalor.talisman.network.model;

import com.zalvalor.talisman.network.thread.Struct;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

public class Alert implements Serializable {

    private final byte alertType;
    private final int alertViewId;
    private final String message;
    private final CopyOnWriteArrayList<String> buttons;
    /**
     * Stays false for alerts from valueOf. Only DisconnectionErrorAlert sets it, through the
     * private setter.
     */
    private boolean isDisconnectionAlert;

    private Alert(byte alertType, int alertViewId, CopyOnWriteArrayList<String> buttons, String message) {
        this.alertType = alertType;
        this.alertViewId = alertViewId;
        this.buttons = buttons;
        this.message = message;
    }

    /**
     * Passes the list returned by getButtons straight to the constructor.
     */
    public static Alert valueOf(final Struct.Alert alert) {
        return new Alert(alert.getAlertType(),
                alert.getAlertViewId(),
                alert.getButtons(),
                alert.getMessage());

    }

    /**
     * The single button label becomes the only entry of a new list, and the error text becomes the
     * message.
     */
    public static Alert DisconnectionErrorAlert(final String buttonText, final String error) {
        final CopyOnWriteArrayList<String> buttons = new CopyOnWriteArrayList<>();
        buttons.add(buttonText);

        // Uses type 0 and view id -1, then sets the flag, so callers check isDisconnectionAlert
        // rather than these numbers to tell this alert apart.
        final Alert alert = new Alert((byte) 0x00, -1, buttons, error);
        alert.setIsDisconnectionAlert(true);

        return alert;
    }

    public byte getAlertType() {
        return alertType;
    }

    public int getAlertViewId() {
        return alertViewId;
    }

    public String getMessage() {
        return message;
    }

    public CopyOnWriteArrayList<String> getButtons() {
        return buttons;
    }

    private void setIsDisconnectionAlert(boolean value){
        this.isDisconnectionAlert = value;
    }

    public boolean isDisconnectionAlert() {
        return isDisconnectionAlert;
    }
}
