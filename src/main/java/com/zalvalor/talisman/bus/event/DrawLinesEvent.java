/*
 * Carries a list of lines to draw; the list is stored by reference, so later changes to it show
 * through.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.thread.Struct;

import java.util.List;

public class DrawLinesEvent {

    private final List<Struct.Line> linesArray;

    public DrawLinesEvent(List<Struct.Line> linesArray) {
        this.linesArray = linesArray;
    }

    public List<Struct.Line> getLinesArray() {
        return linesArray;
    }
}
