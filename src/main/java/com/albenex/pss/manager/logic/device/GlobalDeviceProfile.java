package com.albenex.pss.manager.logic.device;

import java.util.Objects;

/**
 * The site-wide device settings sent to every device of a family: the charge timeout after which
 * a device restarts when it expects connectivity on the charger, partial charging, shutdown when
 * charged and audit logging of every button press. The hash tells devices and the server when the
 * settings changed.
 */
public class GlobalDeviceProfile {
	public final Integer ignoreChargeTimeout;
	public final boolean partialCharge;
	public final boolean shutdownWhenCharged;
	public final boolean includeAllButtonPressesInAuditLog;
	public final Integer hash;

	public GlobalDeviceProfile(Integer ignoreChargeTimeout, boolean partialCharge, boolean shutdownWhenCharged,
			boolean includeAllButtonPressesInAuditLog) {
		this.ignoreChargeTimeout = ignoreChargeTimeout;
		this.partialCharge = partialCharge;
		this.shutdownWhenCharged = shutdownWhenCharged;
		this.includeAllButtonPressesInAuditLog = includeAllButtonPressesInAuditLog;
		this.hash = Objects.hash(ignoreChargeTimeout, partialCharge, shutdownWhenCharged, includeAllButtonPressesInAuditLog);
	}
}
