/*
 * Carries updated server information, passed by reference as the sender built it.
 */
package com.zalvalor.talisman.bus.event;

import com.zalvalor.talisman.network.model.ServerInfo;

public class UpdateServerInfoEvent {

    private final ServerInfo serverInfo;

    public UpdateServerInfoEvent(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }
}
