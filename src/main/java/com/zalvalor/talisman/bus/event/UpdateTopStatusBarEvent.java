/*
 * Carries the text for the top status bar, passed by reference unchanged.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.Text;

public class UpdateTopStatusBarEvent {

    private final Text text;

    public UpdateTopStatusBarEvent(Text text) {
        this.text = text;
    }

    public Text getText() {
        return text;
    }
}
