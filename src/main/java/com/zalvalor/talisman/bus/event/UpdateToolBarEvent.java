/*
 * Holds a button id and a label; the no-argument constructor leaves the id at 0 and the label
 * null.
 */
package com.zalvalor.talisman.bus.event;

public class UpdateToolBarEvent {

    private int buttonId;

    private String label;

    public UpdateToolBarEvent(int buttonId, String label) {
        this.buttonId = buttonId;
        this.label = label;
    }

    public UpdateToolBarEvent() {}
}
