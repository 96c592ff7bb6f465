/*
 * Carries the id of the page targeted by a mode selection.
 */
package com.zalvalor.talisman.bus.event;

public class ModeSelectedEvent {

    private final int pageIdTarget;

    public ModeSelectedEvent(int pageIdTarget) {
        this.pageIdTarget = pageIdTarget;
    }

    public int getPageIdTarget() {
        return pageIdTarget;
    }
}
