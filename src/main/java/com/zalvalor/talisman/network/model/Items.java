/*
 * A group of Item children under an id. Page.getItemListWithId looks for the group whose id
 * matches and returns all of that group's children. The list is stored as given.
 */
package com.zalvalor.talisman.network.model;

import java.io.Serializable;
import java.util.List;

public class Items implements Serializable {
    public static final String ITEMS_TAG = "items";
    public static final String ITEM_TAG = "item";
    public static final String ID_TAG = "id";

    private final int id;
    private final List<Item> children;

    public Items(int id, List<Item> children) {
        this.id = id;
        this.children = children;
    }

    public List<Item> getChildren() {
        return children;
    }

    public int getId() {
        return id;
    }
}
