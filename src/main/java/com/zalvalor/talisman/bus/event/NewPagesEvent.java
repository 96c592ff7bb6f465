/*
 * Carries a new list of pages, stored as the caller's list without copying.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.Page;

import java.util.List;

public class NewPagesEvent {

    private final List<Page> pages;

    public NewPagesEvent(List<Page> pages) {
        this.pages = pages;
    }

    public List<Page> getPages() {
        return pages;
    }
}
