package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditLocation;

/**
 * A job that moves data to or from a device and so shares the bandwidth of the device's location:
 * where it runs (null for unknown) and the bandwidth manager that limits it (null for none).
 */
public interface BandwidthConstrainedJob {
	AuditLocation getAuditLocation();

	DownloadBandwidthManager getBandwidthManager();
}
