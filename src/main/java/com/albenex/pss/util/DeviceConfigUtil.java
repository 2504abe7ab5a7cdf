package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;

/**
 * Turns the server's model objects into the config objects (Cdto) that device configuration is
 * rendered from.
 */
public class DeviceConfigUtil {

    /** The key and secret of the API key. */
    public static ApiKeyCdto apiKeyToConfig(ApiKey apiKey) {
        if (apiKey == null) {
            return null;
        }
        ApiKeyCdto cdto = new ApiKeyCdto();
        cdto.key = apiKey.getKey();
        cdto.secret = apiKey.getSecret();
        return cdto;
    }

    /**
     * How a device's agent reaches this server: the stored streaming server settings (if any), the
     * device public address (if one is configured) and the first listen address that serves
     * devices. SSL follows the address the agent will use: the public one when it is set, else the
     * listen one.
     */
    public static DevAgentNetworkConfigCdto devAgentNetworkToConfig(Logic logic) {
        DevAgentNetworkConfigCdto cdto = new DevAgentNetworkConfigCdto();
        cdto.basestationId = Basestation.LOCAL.getUuid();
        cdto.streamingServerConfig = streamingServerToConfig(logic.getSettings().get().getStreamingServerConfig());

        WebServerConfig webServerConfig = logic.getSettings().vdsSettings().getWebServerConfig();
        ListenAddressConfig listenAddress = (webServerConfig == null) ? null
                : webServerConfig.getDefaultListenAddressForFunction(WebServerConfig.AddressFunction.DEVICE);
        if (listenAddress != null) {
            // A listen address on all interfaces is given to the device as this machine's guessed
            // public host.
            cdto.listenHost = StringUtil.isEmpty(listenAddress.host) ? VdsSettings.guessPublicHost(null) : listenAddress.host;
            cdto.listenPort = listenAddress.port;
            cdto.useSsl = listenAddress.useSsl;
        }

        PublicAddressConfig publicAddress = (webServerConfig == null) ? null : webServerConfig.getDevicePublicAddress();
        if (publicAddress != null && !StringUtil.isEmpty(publicAddress.getUrl())) {
            ServerAddress address = publicAddress.parse();
            cdto.hasNetworkReachablePublicAddress = !StringUtil.isEmpty(address.host);
            cdto.publicHost = address.host;
            cdto.publicPort = address.port;
            if (cdto.hasNetworkReachablePublicAddress) {
                cdto.useSsl = address.useSsl;
            }
        }
        return cdto;
    }

    /** The stored streaming server settings, or null when none are stored. */
    private static DevagentConfigurationCdto streamingServerToConfig(DevagentConfigurationAdto adto) {
        if (adto == null) {
            return null;
        }
        DevagentConfigurationCdto cdto = new DevagentConfigurationCdto();
        cdto.hostname = adto.hostname;
        cdto.port = adto.port;
        cdto.useSsl = adto.useSsl;
        cdto.basestationId = adto.basestationId;
        cdto.apiKey = adto.apiKey;
        cdto.apiSecret = adto.apiSecret;
        return cdto;
    }
}
