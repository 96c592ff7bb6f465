/*
 * Carries a rendered bitmap together with the id of the page it belongs to; the bitmap is passed
 * by reference, not copied.
 */
package com.zalvalor.talisman.bus.event;

import android.graphics.Bitmap;

public class RenderingEvent {

    private final int pageId;
    private final Bitmap bitmap;

    public RenderingEvent(int pageId, Bitmap bitmap) {
        this.pageId = pageId;
        this.bitmap = bitmap;
    }

    public int getPageId() {
        return pageId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
