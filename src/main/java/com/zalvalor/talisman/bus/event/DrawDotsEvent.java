/*
 * Carries a list of dots to draw; the list is held as given, not copied.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.thread.Struct;

import java.util.List;

public class DrawDotsEvent {

    private final List<Struct.Dot> dots;

    public DrawDotsEvent(List<Struct.Dot> dots) {
        this.dots = dots;
    }

    public List<Struct.Dot> getDots() {
        return dots;
    }

}
