/*
 * Carries the id of the item picked in a single-choice selection.
 */
package com.zalvalor.talisman.bus.event;

public class SingleChoiceSelectedEvent {

    private final int selectedItemId;

    public SingleChoiceSelectedEvent(int selectedItemId) {
        this.selectedItemId = selectedItemId;
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }
}
