/*
 * Gathers everything configured on a dock controller: its short id, static network options, agent
 * configuration, security and network authentication options, and the optional RTA and VMEL
 * sections. fromAdto is the path from the web API. It converts nested parts through their own
 * fromAdto methods and decides from flags and presence which optional sections exist. The short
 * id, network options and agent configuration are private with getters only, while the remaining
 * sections are public fields that any code can reassign. toString serializes the whole tree as
 * JSON through the web API Gson.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DockControllerConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * This represents the current overall configuration of a Dock Controller.
 * <p>
 * This includes:
 * <ul>
 *   <li>The dockcontroller's identifier.</li>
 *   <li>Its network configuration.</li>
 *   <li>Its agent config.</li>
 * </ul>
 */
public class DockControllerConfiguration {

    @Schema(description = "The short identifier that has been assigned to this dock")
    private String shortId;

    @Schema(description = "The static network configuration of the dock, if any")
    private StaticNetworkOptions staticNetworkOptions;

    @Schema(description = "The current agent configuration of the dock")
    private AgentConfiguration agentConfiguration;

    @Schema(description = "The security options set for this dock")
    public SecurityOptionsAdto security;

    @Schema(description = "The network authentication options currently set on this dock")
    public NetworkAuthAdto networkAuth;

    @Schema(description = "The RTA configuration for the dock if enabled")
    public DockControllerBasConfiguration basBootstrapConfiguration;

    /**
     * Neither constructor nor fromAdto sets this field, so it stays null unless assigned directly
     * or filled in by deserialization.
     */
    @Schema(description = "Enabling VMEL configuration protocol for this dock")
    public DockVmelConfiguration dockVmelConfiguration;

    /**
     * This is null whenever the device section lacks a public API host or port, as decided by
     * DeviceVmelConfiguration.fromAdto.
     */
    @Schema(description = "The VMEL configuration protocol setup")
    public DeviceVmelConfiguration deviceVmelConfiguration;

    /**
     * For Gson JSON deserialization.
     */
    protected DockControllerConfiguration() {
    }

    /**
     * Constructor for config parameters.
     */
    public DockControllerConfiguration(String shortId,
                                       StaticNetworkOptions staticNetworkOptions,
                                       AgentConfiguration agentConfiguration,
                                       SecurityOptionsAdto security,
                                       NetworkAuthAdto networkAuth,
                                       DockControllerBasConfiguration basBootstrapConfiguration,
                                       DeviceVmelConfiguration deviceVmelConfiguration) {
        this.shortId = shortId;
        this.staticNetworkOptions = staticNetworkOptions;
        this.agentConfiguration = agentConfiguration;
        this.security = security;
        this.networkAuth = networkAuth;
        this.basBootstrapConfiguration = basBootstrapConfiguration;
        this.deviceVmelConfiguration = deviceVmelConfiguration;
    }

    @Override
    public String toString() {
        return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
    }

    /**
     * ConfigurationNetworkingType - The type of configuration method.
     */
    public enum NetworkingType {
        DHCP,
        STATIC
    }

    public String getShortId() {
        return shortId;
    }

    public StaticNetworkOptions getStaticNetworkOptions() {
        return staticNetworkOptions;
    }

    public AgentConfiguration getAgentConfiguration() {
        return agentConfiguration;
    }

    public DockControllerBasConfiguration getBasBootstrapConfiguration() {
        return basBootstrapConfiguration;
    }

    public DeviceVmelConfiguration getDeviceVmelConfiguration() {
        return deviceVmelConfiguration;
    }

    /**
     * Configuration of the Dock Controller DTO from an DockControllerConfigurationAdto.
     *
     * @param dockControllerConfigurationAdto The Adto we're converting to an internal DTO.
     */
    public static DockControllerConfiguration fromAdto(DockControllerConfigurationAdto dockControllerConfigurationAdto) {
        // The DTO itself must be non-null because it is dereferenced at once. svxEnabled stays
        // null when no device section is present and is handed to AgentConfiguration.fromAdto
        // along with the agent DTO.
        Boolean svxEnabled = (dockControllerConfigurationAdto.device != null) ? dockControllerConfigurationAdto.device.svxEnabled : null;

        // Optional parts follow the DTO. Network auth is null when there is no network section.
        // enableBas counts only when it is Boolean true, which gives an empty
        // DockControllerBasConfiguration with all fields null, while null or false yields no RTA
        // section. The short id and security options are passed through as the same references.
        return new DockControllerConfiguration(
                dockControllerConfigurationAdto.shortId,
                StaticNetworkOptions.fromAdto(dockControllerConfigurationAdto.network),
                AgentConfiguration.fromAdto(dockControllerConfigurationAdto.agent, svxEnabled),
                dockControllerConfigurationAdto.security,
                (dockControllerConfigurationAdto.network != null) ? dockControllerConfigurationAdto.network.auth : null,
                (dockControllerConfigurationAdto.enableBas != null && dockControllerConfigurationAdto.enableBas) ? new DockControllerBasConfiguration() : null,
                DeviceVmelConfiguration.fromAdto(dockControllerConfigurationAdto.device));
    }
}
