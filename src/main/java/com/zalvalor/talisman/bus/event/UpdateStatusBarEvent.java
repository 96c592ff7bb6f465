/*
 * Carries the status bar content to apply, held by reference without copying.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.StatusBar;

public class UpdateStatusBarEvent {

    private final StatusBar statusBar;

    public UpdateStatusBarEvent(StatusBar statusBar) {
        this.statusBar = statusBar;
    }

    public StatusBar getStatusBar() {
        return statusBar;
    }
}
