/*
 * Carries the item chosen in navigation, held by reference as passed in.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.Item;

public class NavigationSelectedEvent {

    private final Item item;

    public NavigationSelectedEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}
