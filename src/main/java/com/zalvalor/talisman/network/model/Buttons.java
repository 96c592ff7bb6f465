/*
 * Pairs a list of Button with a width. The no-argument constructor gives an empty, mutable
 * ArrayList and a width of 1, which Page uses as the starting value of its toolbar and buttons.
 */
package com.zalvalor.talisman.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Buttons implements Serializable {

    public static final String WIDTH_ATTRIBUTE = "width";

    private final List<Button> buttons;
    private final double width;

    public Buttons(final List<Button> buttons, final double width) {
        this.buttons = buttons;
        this.width = width;
    }

    public Buttons() {
        this.buttons = new ArrayList<>();
        this.width = 1;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public double getWidth() {
        return width;
    }
}
