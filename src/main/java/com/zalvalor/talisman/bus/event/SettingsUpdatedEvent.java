/*
 * Carries a setting that was updated, held by reference as the sender passed it.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.Setting;

public class SettingsUpdatedEvent {

    private final Setting setting;

    public SettingsUpdatedEvent(Setting setting) {
        this.setting = setting;
    }

    public Setting getSetting() {
        return setting;
    }
}
