/*
 * Carries a dock's configuration for the web API: identity, static network settings, agent
 * settings, security options, the resilient touch assign flag and device settings. It is built
 * either from a DockControllerConfiguration plus a separately supplied flag, or by parsing JSON
 * through valueOf.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.NetworkConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;

import io.swagger.v3.oas.annotations.media.Schema;

public class DockControllerConfigurationAdto {

    @Schema(description = "Dock serial number.")
    public String serial;

    @Schema(description = "The short identifier that has been assigned to this Dock.")
    public String shortId;

    @Schema(description = "The static network configuration of the Dock, if any.")
    public NetworkConfigurationAdto network;

    @Schema(description = "The current agent configuration of the Dock")
    public AgentConfigurationAdto agent;

    @Schema(description = "The security options set for this Dock.")
    public SecurityOptionsAdto security;

    @Schema(description = "If resilient touch assign is enabled for this Dock.")
    public Boolean enableBas;

    @Schema(description = "The SVX-specific configuration of the Dock.")
    public DeviceConfigurationAdto device;

    @SuppressWarnings("unused")
    protected DockControllerConfigurationAdto() {
        //  Default ctor needed for serialization frameworks.
    }

    /**
     * Leaves serial and device null, since neither is read here. network is always a new object,
     * even without static options. agent is null when the source has no agent configuration.
     * enableBas comes from the basEnabled argument, not from dcc.
     */
    public DockControllerConfigurationAdto(DockControllerConfiguration dcc, boolean basEnabled) {
        this.shortId = dcc.getShortId();
        this.network = new NetworkConfigurationAdto(dcc.getStaticNetworkOptions(), dcc.networkAuth);
        this.agent = (dcc.getAgentConfiguration() == null) ? null
                                                           : new AgentConfigurationAdto(dcc.getAgentConfiguration());
        this.security = dcc.security;
        this.enableBas = basEnabled;
    }

    /**
     * Parses JSON with a fresh parser from MetadataGsonBuilder rather than through the mapping
     * constructor.
     */
    public static DockControllerConfigurationAdto valueOf(String s) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(s, DockControllerConfigurationAdto.class);
    }

}
