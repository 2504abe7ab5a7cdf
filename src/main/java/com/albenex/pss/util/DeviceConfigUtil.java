package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.SignalThresholdCdto;
import com.albenex.pss.manager.config.WifiNetworkBehaviourCdto;
import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.SignalThreshold;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.WifiNetwork;
import com.albenex.pss.manager.model.WifiNetworkBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.webserver.api.dto.DevagentConfigurationAdto;

import java.util.ArrayList;
import java.util.List;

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

    /** The identity of the profile; a profile never saved is marked transient. */
    public static DeviceProfileCdto deviceProfileToConfig(DeviceProfile profile) {
        if (profile == null) {
            return null;
        }
        DeviceProfileCdto cdto = new DeviceProfileCdto();
        cdto.uuid = (profile.getUuid() == null) ? null : profile.getUuid().toString();
        cdto.globalVersion = (long) profile.getGlobalVersion();
        cdto.isTransient = profile.getId() == null;
        return cdto;
    }

    /**
     * The profile with its networks in order; when the profile takes the user's own networks, a
     * placeholder stands at their position (past the end goes last).
     */
    public static WifiProfileCdto wifiProfileToConfig(WifiProfile profile) {
        if (profile == null) {
            return null;
        }
        WifiProfileCdto cdto = new WifiProfileCdto();
        cdto.uuid = (profile.getUuid() == null) ? null : profile.getUuid().toString();
        cdto.globalVersion = profile.getGlobalVersion();
        cdto.isTransient = profile.getId() == null;
        cdto.userNetworkPosition = profile.getUserNetworkPosition();
        cdto.userNetworkBehaviour = behaviourToConfig(profile.getUserNetworkBehaviour());
        cdto.lteEnabled = profile.isLteEnabled();
        cdto.enableLiveStreaming = profile.getEnableLiveStreaming();
        cdto.enableWifiDownload = profile.getEnableWifiDownload();
        cdto.streamingServerEnabled = profile.getStreamingServerEnabled();
        cdto.settingOverrides = profile.getSettingOverrides();

        List<WifiNetworkCdto> networks = new ArrayList<>();
        if (profile.getNetworks() != null) {
            for (WifiNetworkWithBehaviour network : profile.getNetworks()) {
                networks.add(networkToConfig(network));
            }
        }
        if (cdto.userNetworkPosition != null) {
            WifiNetworkCdto placeholder = new WifiNetworkCdto();
            placeholder.isUserNetworksPlaceholder = true;
            placeholder.behaviour = cdto.userNetworkBehaviour;
            networks.add(Math.max(0, Math.min(cdto.userNetworkPosition, networks.size())), placeholder);
        }
        cdto.networks = networks;
        return cdto;
    }

    private static WifiNetworkCdto networkToConfig(WifiNetworkWithBehaviour networkWithBehaviour) {
        WifiNetworkCdto cdto = new WifiNetworkCdto();
        WifiNetwork network = networkWithBehaviour.getNetwork();
        if (network != null) {
            cdto.ssidBytes = network.getSsid();
            cdto.isHidden = network.isHidden();
            cdto.security = network.getSecurity();
            cdto.keyType = network.getKeyType();
            cdto.keyText = network.getKeyText();
            cdto.authIdentity = network.getAuthIdentity();
            cdto.signalThreshold = signalThresholdToConfig(network.getSignalThreshold());
            cdto.ignore24xxMhz = network.getIgnore24xxMhz();
            cdto.ignore5xxxMhz = network.getIgnore5xxxMhz();
        }
        cdto.behaviour = behaviourToConfig(networkWithBehaviour.getBehaviour());
        return cdto;
    }

    private static SignalThresholdCdto signalThresholdToConfig(SignalThreshold threshold) {
        if (threshold == null) {
            return null;
        }
        SignalThresholdCdto cdto = new SignalThresholdCdto();
        cdto.enabled = threshold.isEnabled();
        cdto.signalPercent = threshold.getSignal_percent();
        cdto.timeS = threshold.getTime_s();
        return cdto;
    }

    private static WifiNetworkBehaviourCdto behaviourToConfig(WifiNetworkBehaviour behaviour) {
        if (behaviour == null) {
            return null;
        }
        WifiNetworkBehaviourCdto cdto = new WifiNetworkBehaviourCdto();
        cdto.dockingAllowed = behaviour.isDockingAllowed();
        cdto.streamingEnabled = behaviour.isStreamingEnabled();
        cdto.pss4StreamingEnabled = behaviour.isPss4StreamingEnabled();
        cdto.uploadEnabled = behaviour.isUploadEnabled();
        return cdto;
    }
}
