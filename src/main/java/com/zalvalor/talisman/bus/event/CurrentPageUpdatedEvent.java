/*
 * Reports the id of the page that is now current.
 */
package com.zalvalor.talisman.bus.event;

public class CurrentPageUpdatedEvent {

    private final int pageId;

    public CurrentPageUpdatedEvent(int pageId) {
        this.pageId = pageId;
    }

    public int getPageId() {
        return pageId;
    }
}
