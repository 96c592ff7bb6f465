/*
 * Carries the x position of the toolbar button that was clicked.
 */
package com.zalvalor.talisman.bus.event;

public class ToolBarButtonClickedEvent {

    public final int positionX;

    public ToolBarButtonClickedEvent(int positionX) {
        this.positionX = positionX;
    }
}
