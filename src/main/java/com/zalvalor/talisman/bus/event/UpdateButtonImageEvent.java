/*
 * Asks that the button with the given id show the image with the given id; both ids are fixed at
 * construction.
 */
package com.zalvalor.talisman.bus.event;

public class UpdateButtonImageEvent {

    private final int buttonId;

    private final int imageId;

    public UpdateButtonImageEvent(int buttonId, int imageId){
        this.buttonId = buttonId;
        this.imageId = imageId;
    }

    public int getButtonId() {
        return buttonId;
    }

    public int getImageId() {
        return imageId;
    }
}
