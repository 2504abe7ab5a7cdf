package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.WifiNetworkBase;
import com.albenex.pss.manager.webserver.api.dto.WifiNetworkAdtoBase;
import com.albenex.pss.util.StringUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers for Wi-Fi and vehicle network profiles.
 */
public class WiFiProfileUtility {
	/** The key text the UI sends for a network whose stored key is to be kept. */
	private static final String NO_CHANGE_KEY = "-(noChange)-";

	private WiFiProfileUtility() {
	}

	/**
	 * For a profile made as a copy of another one: each incoming network that leaves its key
	 * empty or unchanged takes the key of the source profile's network with the same SSID bytes.
	 * Networks with no matching source network are left as they are.
	 */
	public static void copyWiFiNetworks(List<? extends WifiNetworkAdtoBase> networks, List<? extends WifiNetworkBase> sourceNetworks) {
		for (WifiNetworkAdtoBase network : networks) {
			if (!StringUtil.isEmpty(network.keyText) && !NO_CHANGE_KEY.equals(network.keyText)) {
				continue;
			}
			byte[] ssid = network.getSsidBytes();
			if (ssid == null) {
				continue;
			}
			for (WifiNetworkBase source : sourceNetworks) {
				if (Arrays.equals(ssid, source.getSsid())) {
					network.keyText = source.getKeyText();
					break;
				}
			}
		}
	}
}
