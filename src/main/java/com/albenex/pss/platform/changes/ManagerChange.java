package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;

/**
 * A platform change that is applied to the manager's own settings rather than to the operating
 * system. It records the user that generated it, for the audit trail of the manager applying it.
 */
public abstract class ManagerChange extends PlatformChange {
	private static final long serialVersionUID = 1L;

	public final AuditUserMetadata user;

	protected ManagerChange(AuditUserMetadata user) {
		this.user = user;
	}
}
