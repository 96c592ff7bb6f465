/*
 * Asks that the page with the given id be shown as a popover.
 */
package com.zalvalor.talisman.bus.event;

public class ShowPopOverPageEvent {

    private final int pageId;

    public ShowPopOverPageEvent(int pageId) {
        this.pageId = pageId;
    }

    public int getPageId() {
        return pageId;
    }
}
