package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;

/**
 * The parts of a device's configuration the server keeps: board options, server metadata,
 * assignment, certificates and the shareable key. Changes reported later are merged in part by part.
 */
public class DeviceConfigurationSummary {
	public BoardOptions boardOptions;
	public DeviceConfigurationMetadata opaque;
	public DeviceAssignmentConfigurationAdto assignment;
	public CertificatesAdto certificates;
	public KeyAdto shareableKey;

	/** The summary of a reported configuration; null when none was reported. */
	public static DeviceConfigurationSummary from(DeviceConfigurationAdto configuration) {
		if (configuration == null)
			return null;
		DeviceConfigurationSummary summary = new DeviceConfigurationSummary();
		summary.merge(configuration);
		return summary;
	}

	/** Takes each part the changes carry; parts they leave null are kept. Certificates are merged. */
	public void merge(DeviceConfigurationAdto changes) {
		if (changes.boardOptions != null)
			boardOptions = changes.boardOptions;
		if (changes.opaque != null)
			opaque = changes.opaque;
		if (changes.assignment != null)
			assignment = changes.assignment;
		if (changes.shareableKey != null)
			shareableKey = changes.shareableKey;
		if (changes.certificates != null) {
			if (certificates == null)
				certificates = new CertificatesAdto();
			certificates.merge(changes.certificates);
		}
	}

	@Override
	public String toString() {
		return "Configuration[boardOptions=" + boardOptions + ", assignment=" + (assignment == null ? null : assignment.operator) + "]";
	}
}
