package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;

/**
 * Web API JSON for the network configuration of a dock controller: its static network options
 * (null when it uses DHCP) and its network authentication. The options are carried as the model
 * holds them (StaticNetworkOptions.fromAdto reads them back).
 */
public class NetworkConfigurationAdto {

    public StaticNetworkOptions staticOptions;
    public NetworkAuthAdto auth;

    public NetworkConfigurationAdto() {
    }

    public NetworkConfigurationAdto(StaticNetworkOptions staticOptions, NetworkAuthAdto auth) {
        this.staticOptions = staticOptions;
        this.auth = auth;
    }
}
