/*
 * Describes one mode with an image id, a label and pageIdTarget, an int page id. All three are
 * final and set only by the constructor, so changing a mode means building a new instance. The
 * constants give the key names for these values and for the action and showpage keys.
 */
package com.zalvalor.talisman.network.model;

import java.io.Serializable;

public class Mode implements Serializable {

    public static final String MODE_TAG = "mode";
    public static final String IMAGE_ID_TAG = "imageid";
    public static final String LABEL_TAG = "label";
    public static final String ACTION_TAG = "action";
    public static final String SHOWPAGE_TAG = "showpage";
    private final int imageId;
    private final String label;
    private final int pageIdTarget;

    public Mode(int imageId, String label, int pageIdTarget) {
        this.imageId = imageId;
        this.label = label;
        this.pageIdTarget = pageIdTarget;
    }
    /**
     * The target id is kept as an int; nothing here checks it against PAGE_ID_NONE.
     */
    public int getPageIdTarget() {
        return pageIdTarget;
    }

    public int getImageId() {
        return imageId;
    }

    public String getLabel() {
        return label;
    }

}
