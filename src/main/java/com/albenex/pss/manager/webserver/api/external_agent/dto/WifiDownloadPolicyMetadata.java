package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.WifiSSID;
import com.albenex.pss.manager.model.FileDownloadMode;

import java.util.List;
import java.util.Objects;

/**
 * When a device may upload its footage over Wi-Fi, as recorded in its configuration metadata: the
 * download mode while on battery and while charging (null for none), and, for PSS4 devices, the
 * networks uploads are allowed on (null for any).
 */
public class WifiDownloadPolicyMetadata {

	public FileDownloadMode battery;
	public FileDownloadMode charging;
	public List<WifiSSID> pss4PerNetworkDownloadAllowedWifiSsids;

	public boolean isEmpty() {
		return battery == null && charging == null && pss4PerNetworkDownloadAllowedWifiSsids == null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof WifiDownloadPolicyMetadata that)) return false;
		return battery == that.battery && charging == that.charging
				&& Objects.equals(pss4PerNetworkDownloadAllowedWifiSsids, that.pss4PerNetworkDownloadAllowedWifiSsids);
	}

	@Override
	public int hashCode() {
		return Objects.hash(battery, charging, pss4PerNetworkDownloadAllowedWifiSsids);
	}
}
