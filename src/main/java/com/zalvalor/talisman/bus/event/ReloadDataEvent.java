/*
 * Asks that data be reloaded for a page and one of its sub-pages, both identified by int ids fixed
 * at construction.
 */
package com.zalvalor.talisman.bus.event;

public class ReloadDataEvent {
    private final int pageId;
    private final int subPageId;

    public ReloadDataEvent(int pageId, int subPageId) {
        this.pageId = pageId;
        this.subPageId = subPageId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getSubPageId() {
        return subPageId;
    }
}
