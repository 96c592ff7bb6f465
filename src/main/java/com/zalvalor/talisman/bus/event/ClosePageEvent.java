/*
 * Asks that the page with the given id be closed.
 */
package com.zalvalor.talisman.bus.event;

public class ClosePageEvent {

    private final int pageId;

    public ClosePageEvent(int pageId) {
        this.pageId = pageId;
    }

    public int getPageId() {
        return pageId;
    }
}
