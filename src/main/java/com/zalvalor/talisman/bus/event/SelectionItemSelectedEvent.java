/*
 * Carries the id of a selection item that was selected.
 */
package com.zalvalor.talisman.bus.event;

public class SelectionItemSelectedEvent {

    private final int itemId;

    public SelectionItemSelectedEvent(int itemId) {
        this.itemId = itemId;
    }

    public int getItemId() {
        return itemId;
    }
}
