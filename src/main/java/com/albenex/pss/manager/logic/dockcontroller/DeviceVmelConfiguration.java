/*
 * Holds the VMEL server settings for a device: the primary server address, its classified type,
 * the port, the agency UUID and the station id, serialized by Gson under snake_case names. The URL
 * type has no setter of its own. The two-argument constructor and setServerPrimaryUrl both derive
 * it from the address through parseUrl, so the address and its type stay in step. fromAdto is the
 * entry point from the API; it builds an instance from the device's public API host and port, or
 * returns null when either is absent.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.dockcontroller.DeviceConfigurationAdto;
import com.albenex.pss.util.Log;
import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.InetAddress;
import java.util.UUID;

public class DeviceVmelConfiguration {
    private static final Log LOG = Log.makeLog();

    /**
     * Server URL type.
     */
    public enum ServerUrlType {
        /**
         * URL is a dotted name that is not made only of digits, dots and colons. HOSTNAME covers
         * dotless names and numeric forms that do not round-trip. IP is a literal address or
         * anything containing a colon.
         */
        URL,
        HOSTNAME,
        IP
    }

    @Schema(description = "Server URL type")
    @SerializedName("server_url_type")
    private ServerUrlType serverUrlType;

    @Schema(description = "Primary server URL")
    @SerializedName("server_primary_url")
    private String serverPrimaryUrl;

    @Schema(description = "Server port for VMEL protocol")
    @SerializedName("server_port")
    private Integer serverPort;

    @Schema(description = "Agency identifier")
    @SerializedName("tenant_id")
    private UUID agencyId;

    @Schema(description = "The station ID of the SmartDock")
    @SerializedName("station_id")
    private String stationId = "SVX SmartDock";

    /**
     * For Gson JSON deserialization.
     */
    protected DeviceVmelConfiguration() {
    }

    /**
     * Constructor for VMEL Configuration parameter.
     */
    protected DeviceVmelConfiguration(String publicApiUrl, Integer publicApiPort) {
        this.serverPrimaryUrl = publicApiUrl;
        this.serverUrlType = parseUrl(publicApiUrl);
        this.serverPort = publicApiPort;
    }

    @Override
    public String toString() {
        return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
    }

    /**
     * Sets the primary server URL and derives its URL type from it.
     */
    public void setServerPrimaryUrl(String publicApiUrl) {
        this.serverPrimaryUrl = publicApiUrl;
        this.serverUrlType = parseUrl(publicApiUrl);
    }

    public ServerUrlType getServerUrlType() {
        return this.serverUrlType;
    }

    public String getServerPrimaryUrl() {
        return this.serverPrimaryUrl;
    }

    public void setServerPort(Integer publicApiPort) {
        this.serverPort = publicApiPort;
    }

    public Integer getServerPort() {
        return this.serverPort;
    }

    public void setAgencyId(UUID agecyId) {
        this.agencyId = agecyId;
    }

    public UUID getAgencyId() {
        return this.agencyId;
    }

    public String getStationId() {
        return this.stationId;
    }

    /**
     * VMEL Configuration from the device configuration, or null if host or port is missing.
     *
     * @param device The device configuration.
     */
    public static DeviceVmelConfiguration fromAdto(DeviceConfigurationAdto device) {
        // A missing device, host or port means there is no VMEL section at all, so callers must
        // handle a null result.
        if (device == null || device.publicApiHost == null || device.publicApiPort == null) {
            return null;
        } else {
            return new DeviceVmelConfiguration(device.publicApiHost, device.publicApiPort);
        }
    }

    /**
     * ParseUrl - Function to convert URL to type.
     *
     * @param host The host url/ip.
     */
    private static ServerUrlType parseUrl(String host) {
        // getByName may do a DNS lookup, so classification can block while the host is resolved.
        try {
            InetAddress addr = InetAddress.getByName(host);
            if (addr.getHostAddress().equals(host) || host.contains(":")) {
                return ServerUrlType.IP;
            } else if (host.contains(".") && !host.matches("^[0-9.:]+$")) {
                return ServerUrlType.URL;
            } else {
                return ServerUrlType.HOSTNAME;
            }
        } catch (Exception ex) {
            LOG.warn("Failed to determine server URL type for host: %s", host);
            // An unresolvable host gets the same dot rule without the IP test, so server.lan still
            // becomes URL and gateway becomes HOSTNAME.
            if (host.contains(".") && !host.matches("^[0-9.:]+$")) {
                return ServerUrlType.URL;
            }
            return ServerUrlType.HOSTNAME;
        }
    }
}
