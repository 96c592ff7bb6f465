/*
 * Carries whether an activity indicator should show, in its public value.
 */
package com.zalvalor.talisman.bus.event;

public class ActivityIndicatorUpdateEvent {

    public final boolean value;

    public ActivityIndicatorUpdateEvent(boolean isActive) {
        this.value = isActive;
    }
}
