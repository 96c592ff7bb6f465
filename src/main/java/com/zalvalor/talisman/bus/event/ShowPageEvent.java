/*
 * Asks for a page and sub-page to be shown; being Serializable it fits in a Bundle, and the bus
 * retries it while it has no subscriber.
 */
package com.zalvalor.talisman.bus.event;

import java.io.Serializable;

public class ShowPageEvent implements Serializable {

    private final int pageId;
    private final int subPageId;

    public ShowPageEvent(int pageId, int subPageId) {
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
