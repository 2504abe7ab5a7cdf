/*
 * Builds the wireless configuration sent to a device from a WiFi profile, user networks, static IP
 * settings, a download policy and an optional companion-app WiFi config. populateSettings first
 * stores the apostrophe-substitution flag in a static field, then either fills the sections with
 * disabled values or assembles WiFi networks, IP, ping and behaviour lists, agent, RTSP, WSS,
 * power and VTUN sections. Networks pass through NetworkList, which drops repeated SSIDs and
 * assigns falling priorities in insertion order. createDevAgentConfiguration is called separately
 * to produce the agent holder that populateSettings then consumes.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DevagentConfigurationCdto;
import com.albenex.pss.manager.config.SignalThresholdCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkBehaviourCdto;
import com.albenex.pss.manager.config.WifiNetworkCdto;
import com.albenex.pss.manager.config.WifiNetworkWithBehaviourAndStaticIpCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.json.BehaviourConfiguration;
import com.albenex.pss.manager.json.ConnectionHandle;
import com.albenex.pss.manager.json.DevagentClockSyncPowerPolicy;
import com.albenex.pss.manager.json.DevagentConfiguration;
import com.albenex.pss.manager.json.DevagentUploadPowerPolicy;
import com.albenex.pss.manager.json.DiscoveryConfiguration;
import com.albenex.pss.manager.json.DiscoveryPowerPolicy;
import com.albenex.pss.manager.json.GesturePowerPolicy;
import com.albenex.pss.manager.json.IfType;
import com.albenex.pss.manager.json.IpConfiguration;
import com.albenex.pss.manager.json.Ipv4Configuration;
import com.albenex.pss.manager.json.Ipv4Mode;
import com.albenex.pss.manager.json.Ipv4Settings;
import com.albenex.pss.manager.json.PingConfiguration;
import com.albenex.pss.manager.json.RtspAuthMode;
import com.albenex.pss.manager.json.RtspConfiguration;
import com.albenex.pss.manager.json.RtspServer;
import com.albenex.pss.manager.json.VtunConfiguration;
import com.albenex.pss.manager.json.WifiConfiguration;
import com.albenex.pss.manager.json.WifiESS;
import com.albenex.pss.manager.json.WifiInterfaceEnable;
import com.albenex.pss.manager.json.WifiKey;
import com.albenex.pss.manager.json.WifiKeyType;
import com.albenex.pss.manager.json.WifiMode;
import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.json.WifiSignalThreshold;
import com.albenex.pss.manager.json.WirelessPowerPolicies;
import com.albenex.pss.manager.json.WirelessPowerPolicy;
import com.albenex.pss.manager.logic.device.CompanionAppWifiConfigHolder;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.logic.device.DevagentConfigurationHolder;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiDownloadPolicyMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WirelessConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WssConfiguration;
import com.albenex.pss.util.ConversionUtil;
import com.albenex.pss.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class Pss2WifiSettingsWriter {
	/**
	 * Shared by all calls: populateSettings writes it before buildWifiNetworkList reads it, so it
	 * holds the value from the most recent provider.
	 */
	private static boolean useSsidApostropheSubstitution;

	public static WirelessConfigurationAdto populateSettings(ConfigApi.ConfigurationProvider configurationProvider,
			WifiProfileCdto wifiProfile,
			List<WifiNetworkWithStaticIpCdto> userNetworks,
			StaticIpAddressConfigCdto staticIpConfig,
			WifiDownloadPolicyMetadata downloadPolicy,
			DevagentConfigurationHolder devAgentConfig,
			boolean manualWirelessControl,
			boolean canWsStream,
			boolean autoDeleteFootage,
			CompanionAppWifiConfigHolder caWifiConfig) {
		WirelessConfigurationAdto adto = new WirelessConfigurationAdto();
		adto.discovery = DiscoveryConfiguration.disabled();
		useSsidApostropheSubstitution = configurationProvider.useSsidApostropheSubstitution();
		// Everything is disabled only when there is no companion-app WiFi config and the profile
		// is missing or disabled; a companion-app config alone keeps WiFi on even with a null
		// profile, which is why the helpers below accept a null profile. The power section is left
		// unset in the disabled branch.
		if (caWifiConfig == null && (wifiProfile == null || wifiProfile.isDisabledProfile(userNetworks))) {
			adto.wifi = WifiConfiguration.disabled();
			adto.ip = Collections.emptyList();
			adto.ping = Collections.emptyList();
			adto.agent = DevagentConfiguration.disabled();
			adto.rtsp = RtspConfiguration.disabled();
			adto.wss = WssConfiguration.disabled();
			adto.vtun = VtunConfiguration.disabled();
		} else {
			boolean accessPointEnabled = CompanionAppWifiConfigHolder.isAccessPointModeEnabled(caWifiConfig);
			createWifiIpPingConfig(adto, wifiProfile, userNetworks, staticIpConfig, autoDeleteFootage, caWifiConfig);
			// devAgentConfig must be non-null here; its config is used as is, including any API
			// key set by createDevAgentConfiguration.
			adto.agent = devAgentConfig.config;
			adto.rtsp = createRtspConfig(wifiProfile, canWsStream);
			adto.wss = createWssConfig(wifiProfile, canWsStream);
			adto.power = createPowerPolicy(wifiProfile, downloadPolicy, userNetworks, manualWirelessControl, accessPointEnabled);
			adto.vtun = createVtunConfig(wifiProfile);
		}
		// Profile overrides are copied in both branches whenever the text is non-empty.
		if (wifiProfile != null && !StringUtil.isEmpty(wifiProfile.settingOverrides)) {
			adto.overrides = wifiProfile.settingOverrides;
		}
		return adto;
	}

	private static RtspConfiguration createRtspConfig(WifiProfileCdto wifiProfile, boolean canWsStream) {
		RtspConfiguration rtsp = new RtspConfiguration();
		// RTSP is served only when live streaming is on and WebSocket streaming is not possible,
		// so it never runs together with the WSS stream enabled in createWssConfig.
		rtsp.server = new RtspServer(
				wifiProfile != null && wifiProfile.enableLiveStreaming && !canWsStream,
				RtspAuthMode.open,
				RtspServer.DEFAULT_PSS_RTSP_PORT,
				"live");
		rtsp.users = new ArrayList<>(1);
		return rtsp;
	}

	private static WssConfiguration createWssConfig(WifiProfileCdto wifiProfile, boolean canWsStream) {
		WssConfiguration wss = new WssConfiguration();
		wss.enabled = canWsStream && wifiProfile != null && wifiProfile.enableLiveStreaming;
		return wss;
	}

	public static DevagentConfigurationHolder createDevAgentConfiguration(ConfigApi.ConfigurationProvider configurationProvider,
			WifiProfileCdto wifiProfile,
			List<WifiNetworkWithStaticIpCdto> userNetworks,
			DevAgentNetworkConfigCdto devAgentNetworkConfig,
			boolean dockOverWifi,
			boolean canWsStream) {
		// The agent runs only for a usable profile that needs a server connection: WiFi download,
		// docking over WiFi, or live streaming when WebSocket streaming is possible.
		boolean agentEnabled = wifiProfile != null
				&& !wifiProfile.isDisabledProfile(userNetworks)
				&& (wifiProfile.enableWifiDownload
						|| dockOverWifi
						|| (canWsStream && wifiProfile.enableLiveStreaming));
		if (!agentEnabled) {
			return DevagentConfigurationHolder.disabled();
		}
		boolean wantStreamingServer = wifiProfile.streamingServerEnabled;
		DevagentConfigurationHolder cfg = getDevAgentConfigWithoutApiKey(devAgentNetworkConfig, wantStreamingServer);
		// The key is fetched only when the holder asks for it, and a null key from the provider
		// leaves the config without one.
		if (cfg.mustAddApiKey()) {
			ApiKeyCdto apiKey = configurationProvider.getCurrentDeviceApiKey();
			if (apiKey != null) {
				cfg.config.setApiKey(apiKey);
			}
		}
		return cfg;
	}

	/**
	 * Gets the devagent configuration from the passed parameters, but without
	 * any API key in it. Also see {@link DevagentConfigurationHolder}.
	 * 
	 * @param devAgentNetworkConfig
	 *            - contains the addresses and streaming server settings
	 *            used to connect to the VDS
	 * @param wantStreamingServer
	 *            - if <code>true</code>, try to use the streaming server
	 *            settings
	 * @return the holder with the DevAgent settings
	 */
	public static DevagentConfigurationHolder getDevAgentConfigWithoutApiKey(DevAgentNetworkConfigCdto devAgentNetworkConfig,
			boolean wantStreamingServer) {
		if (wantStreamingServer) {
			// A missing streaming-server config falls through to the VDS address; the holder
			// returned there still carries wantStreamingServer as its first flag but false as its
			// second, unlike the (true, true) holder above.
			DevagentConfigurationCdto cfg = devAgentNetworkConfig.streamingServerConfig;
			if (cfg != null) {
				return new DevagentConfigurationHolder(
						true,
						true,
						DevagentConfiguration.fromStreamingServerSettings(cfg));
			}
			// falling back to the VDS address
		}
		DevagentConfiguration cfg;
		// The public address is chosen only when the config marks it as network-reachable;
		// otherwise the listen address is used.
		if (devAgentNetworkConfig.hasNetworkReachablePublicAddress) {
			cfg = DevagentConfiguration.fromVdsPublicAddress(devAgentNetworkConfig);
		} else {
			cfg = DevagentConfiguration.fromVdsListenAddress(devAgentNetworkConfig);
		}
		return new DevagentConfigurationHolder(wantStreamingServer, false, cfg);
	}

	private static void createWifiIpPingConfig(WirelessConfigurationAdto adto,
			WifiProfileCdto wifiProfile,
			List<WifiNetworkWithStaticIpCdto> userNetworks,
			StaticIpAddressConfigCdto staticIpConfig,
			boolean autoDeleteFootage,
			CompanionAppWifiConfigHolder caWifiConfig) {
		adto.wifi = new WifiConfiguration();
		adto.wifi.interfaces = Collections.singletonList(new WifiInterfaceEnable(null, true, null));
		// adto.wifi is created first because populateAdto writes its networks list.
		NetworkList networks = buildWifiNetworkList(wifiProfile, userNetworks, staticIpConfig, autoDeleteFootage, caWifiConfig);
		networks.populateAdto(adto);
	}

	private static NetworkList buildWifiNetworkList(WifiProfileCdto wifiProfile,
			List<WifiNetworkWithStaticIpCdto> userNetworks,
			StaticIpAddressConfigCdto staticIpConfig,
			boolean autoDeleteFootage,
			CompanionAppWifiConfigHolder caWifiConfig) {
		NetworkList networkList = new NetworkList(useSsidApostropheSubstitution, autoDeleteFootage);
		// Access point mode returns at once, so the device carries only the companion-app network;
		// a WiFi Direct network is added first and so ranks above every profile network.
		if (caWifiConfig != null && caWifiConfig.enabled) {
			switch (caWifiConfig.method) {
			case WIFI_ACCESS_POINT:
				networkList.addNetwork(createWifiAccessPointNetwork(caWifiConfig));
				return networkList;
			case WIFI_DIRECT:
				networkList.addNetwork(createWifiDirectNetwork(caWifiConfig));
				break;
			default:
				break;
			}
		}
		if (wifiProfile == null) {
			return networkList;
		}
		// Networks keep the profile's order; a user-networks placeholder is replaced in place by
		// every user network, all sharing the profile's userNetworkBehaviour, while ordinary
		// entries keep their own behaviour and the shared static IP config.
		for (WifiNetworkCdto network : wifiProfile.networks) {
			if (!network.isUserNetworksPlaceholder) {
				networkList.addNetwork(
						new WifiNetworkWithBehaviourAndStaticIpCdto(
								network,
								staticIpConfig,
								network.behaviour,
								WifiMode.infrastructure));
			} else {
				networkList.addAll(userNetworks, wifiProfile.userNetworkBehaviour);
			}
		}
		return networkList;
	}

	private static WifiNetworkWithBehaviourAndStaticIpCdto createCaWifiNetwork(CompanionAppWifiConfigHolder wifiConfig,
			WifiMode mode) {
		// Companion-app networks never allow docking, streaming or upload and have no static IP,
		// though upload can still be forced on later by autoDeleteFootage.
		WifiNetworkBehaviourCdto behaviour = new WifiNetworkBehaviourCdto();
		behaviour.dockingAllowed = false;
		behaviour.streamingEnabled = false;
		behaviour.uploadEnabled = false;
		WifiNetworkCdto network = new WifiNetworkCdto();
		network.ssidBytes = wifiConfig.ssid;
		network.keyType = WifiKeyType.passphrase;
		network.keyText = wifiConfig.passphrase;
		return new WifiNetworkWithBehaviourAndStaticIpCdto(
				network,
				null,
				behaviour,
				mode);
	}

	private static WifiNetworkWithBehaviourAndStaticIpCdto createWifiDirectNetwork(CompanionAppWifiConfigHolder wifiConfig) {
		return createCaWifiNetwork(wifiConfig, WifiMode.infrastructure);
	}

	private static WifiNetworkWithBehaviourAndStaticIpCdto createWifiAccessPointNetwork(CompanionAppWifiConfigHolder wifiConfig) {
		return createCaWifiNetwork(wifiConfig, WifiMode.access_point);
	}

	private static WirelessPowerPolicy createPowerPolicy(boolean alwaysOn,
			boolean alwaysOff,
			boolean manual,
			WifiDownloadPolicyMetadata downloadPolicy) {
		WirelessPowerPolicy policy = new WirelessPowerPolicy();
		policy.alwaysOn = alwaysOn;
		policy.alwaysOff = alwaysOff;
		policy.manual = manual;
		// If any of the three flags is set, the policy holds only those flags; the timing, upload,
		// clock-sync, gesture and discovery parts are filled only for the automatic case.
		if (alwaysOn || alwaysOff || manual) {
			return policy;
		}
		// Automatic policy: 30 seconds to connect, a 60 second wait after a failed attempt, and
		// clock sync off with a maximum age of 10800 seconds, i.e. 3 hours.
		policy.connectTimeoutSecs = 30;
		policy.failedConnectDelaySecs = 60;
		policy.upload = new DevagentUploadPowerPolicy();
		// Upload of bookmarked and non-bookmarked footage each follow the battery download policy;
		// a null policy turns both off.
		policy.upload.bookmarkedFootage = downloadPolicy != null &&
				downloadPolicy.battery.shouldDownloadMedia(true);
		policy.upload.nonBookmarkedFootage = downloadPolicy != null &&
				downloadPolicy.battery.shouldDownloadMedia(false);
		policy.clockSync = new DevagentClockSyncPowerPolicy();
		policy.clockSync.enabled = false;
		policy.clockSync.maxAgeSecs = 10800;
		policy.gesture = new GesturePowerPolicy();
		policy.gesture.enabled = false;
		policy.discovery = new DiscoveryPowerPolicy();
		policy.discovery.enabled = false;
		return policy;
	}

	private static WirelessPowerPolicies createPowerPolicy(WifiProfileCdto wifiProfile,
			WifiDownloadPolicyMetadata downloadPolicy,
			List<WifiNetworkWithStaticIpCdto> userNetworks,
			boolean manualWirelessControl,
			boolean wirelessAccessPointEnabled) {
		WirelessPowerPolicies policies = new WirelessPowerPolicies();
		// Every power state gets a manual-only policy, and because the manual flag returns early,
		// no upload settings are derived for any state.
		if (manualWirelessControl) {
			policies.chargerPresent = createPowerPolicy(false, false, true, null);
			policies.chargerPresentDocked = createPowerPolicy(false, false, true, null);
			policies.chargerNotPresent = createPowerPolicy(false, false, true, downloadPolicy);
		} else {
			// WiFi is kept on while charging only when the device might reach
			// the VM over WiFi, i.e. not in access point mode and with a usable profile
			boolean couldPossiblyConnectToVmOverWifi =
					!wirelessAccessPointEnabled &&
							wifiProfile != null && !wifiProfile.isDisabledProfile(userNetworks);
			// On a charger without the dock WiFi is always on when a connection is possible,
			// otherwise the automatic policy without uploads applies; docked it is always off, and
			// on battery the automatic policy uses the download policy.
			policies.chargerPresent = createPowerPolicy(couldPossiblyConnectToVmOverWifi, false, false, null);
			policies.chargerPresentDocked = createPowerPolicy(false, true, false, null);
			policies.chargerNotPresent = createPowerPolicy(false, false, false, downloadPolicy);
		}
		return policies;
	}

	private static VtunConfiguration createVtunConfig(WifiProfileCdto wifiProfile) {
		// VTUN is disabled for every profile.
		return VtunConfiguration.disabled();
	}

	/**
	 * Collects networks in priority order, keeping only the first entry for each SSID byte
	 * sequence.
	 */
	static class NetworkList {
		private boolean substituteApostrophes;
		private boolean autoDeleteFootage;
		private ArrayList<WifiNetworkWithBehaviourAndStaticIpCdto> networks = new ArrayList<>();
		/**
		 * ByteBuffer equality compares the remaining bytes, so two SSIDs with the same content
		 * count as one whatever array holds them.
		 */
		private HashSet<ByteBuffer> specifiedSsids = new HashSet<>();

		public NetworkList(boolean substituteApostropes, boolean autoDeleteFootage) {
			this.substituteApostrophes = substituteApostropes;
			this.autoDeleteFootage = autoDeleteFootage;
		}

		public void populateAdto(WirelessConfigurationAdto adto) {
			// An empty list still sets all four lists, to empty ones, instead of leaving them
			// null.
			if (networks.isEmpty()) {
				adto.wifi.networks = Collections.emptyList();
				adto.ip = Collections.emptyList();
				adto.ping = Collections.emptyList();
				adto.behaviour = Collections.emptyList();
			} else {
				// the first network gets the highest priority, dropping by 10 for each following one
				adto.wifi.networks = new ArrayList<WifiESS>(networks.size());
				adto.ip = new ArrayList<>(networks.size());
				adto.ping = new ArrayList<>(networks.size());
				adto.behaviour = new ArrayList<>();
				// With three networks the priorities are 30, 20 and 10, so the last one still gets
				// 10 and none reaches zero.
				int priority = networks.size() * 10;
				for (WifiNetworkWithBehaviourAndStaticIpCdto network : networks) {
					createWifiNetworkAdto(adto, priority, network);
					priority -= 10;
				}
			}
		}

		public void addNetwork(WifiNetworkWithBehaviourAndStaticIpCdto network) {
			// Entries without a network are skipped, and a repeated SSID is ignored so the
			// earlier, higher-priority entry wins.
			if (network.network == null) {
				return;
			}
			ByteBuffer ssid = ByteBuffer.wrap(network.network.getSsidBytes());
			if (!specifiedSsids.add(ssid)) {
				return;
			}
			networks.add(network);
			// The apostrophe-substituted clone goes directly after its original with the same IP
			// and behaviour, only when its SSID is not already listed, and always in
			// infrastructure mode.
			if (substituteApostrophes) {
				WifiNetworkCdto newNetwork = WifiNetworkCdto.tryCloneWithSubstitutedApostrophe(network.network);
				if (newNetwork != null && specifiedSsids.add(ByteBuffer.wrap(newNetwork.getSsidBytes()))) {
					networks.add(new WifiNetworkWithBehaviourAndStaticIpCdto(
							newNetwork,
							network.ip,
							network.behaviour,
							WifiMode.infrastructure));
				}
			}
		}

		/**
		 * A null iterable adds nothing; every user network gets the same behaviour b and
		 * infrastructure mode, and addNetwork drops duplicates.
		 */
		public void addAll(Iterable<WifiNetworkWithStaticIpCdto> networks, WifiNetworkBehaviourCdto b) {
			if (networks != null) {
				networks.forEach(n -> addNetwork(
						new WifiNetworkWithBehaviourAndStaticIpCdto(
								n.wifiNetwork,
								n.staticIpAddressConfig,
								b,
								WifiMode.infrastructure)));
			}
		}

		private void createWifiNetworkAdto(WirelessConfigurationAdto adto,
				int priority,
				WifiNetworkWithBehaviourAndStaticIpCdto networkWithIp) {
			StaticIpAddressConfigCdto staticIpAddressConfig = networkWithIp.ip;
			WifiNetworkCdto network = networkWithIp.network;
			WifiNetworkBehaviourCdto b = networkWithIp.behaviour;
			WifiSSID ssid = new WifiSSID(network.getSsidBytes());
			// A missing signal threshold stays null; otherwise its percentage is converted to dBm
			// through ConversionUtil.
			SignalThresholdCdto signalThreshold = network.signalThreshold;
			WifiESS ess = new WifiESS(
					null,
					ssid,
					networkWithIp.mode,
					network.isHidden,
					priority,
					network.security,
					new WifiKey(network.keyType, network.keyText),
					network.authIdentity,
					signalThreshold == null ?
							null :
							new WifiSignalThreshold(
									signalThreshold.enabled,
									ConversionUtil.signalThresholdPercentToDbm(signalThreshold.signalPercent),
									signalThreshold.timeS),
					network.ignore24xxMhz,
					network.ignore5xxxMhz);
			adto.wifi.networks.add(ess);
			// One SSID-based connection handle ties together the network's ESS, IP, behaviour and
			// ping entries, which are appended to their four lists in step.
			ConnectionHandle connectionHandle = new ConnectionHandle(IfType.wifi, null, ssid);
			Ipv4Configuration ipv4;
			// Access point networks use the access-point IP settings; other networks use automatic
			// mode unless a static config with an IP is given.
			if (networkWithIp.mode == WifiMode.access_point) {
				ipv4 = IpConfiguration.forAccessPointMode();
			} else if (staticIpAddressConfig == null || staticIpAddressConfig.ip == null) {
				ipv4 = new Ipv4Configuration(Ipv4Mode.automatic);
			} else {
				Ipv4Settings st = Ipv4Settings.defaultSettings();
				st.setIp(staticIpAddressConfig.ip);
				st.setMask(staticIpAddressConfig.mask);
				st.setGateway(staticIpAddressConfig.gateway);
				st.setDnsServer1(staticIpAddressConfig.dnsServer1);
				st.setDnsServer2(staticIpAddressConfig.dnsServer2);
				ipv4 = new Ipv4Configuration(Ipv4Mode.static_, st, null);
			}
			IpConfiguration ip = new IpConfiguration(connectionHandle, ipv4);
			adto.ip.add(ip);
			BehaviourConfiguration behaviour = new BehaviourConfiguration(connectionHandle);
			behaviour.setWsStreamEnabled(b.streamingEnabled);
			behaviour.setDockingAllowed(b.dockingAllowed);
			// Upload is forced on for every network, companion-app ones included, when
			// autoDeleteFootage is set; b must be non-null here.
			behaviour.setUploadEnabled(b.uploadEnabled || autoDeleteFootage);
			adto.behaviour.add(behaviour);

			PingConfiguration ping = new PingConfiguration(connectionHandle);
			adto.ping.add(ping);
		}
	}
}
