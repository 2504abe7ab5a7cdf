package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;

/**
 * Manager change that creates or re-enables the recorderadmin user as an administrator with its
 * password reset. It carries nothing beyond the requesting user.
 */
public class EnableRecorderadmin extends ManagerChange {
	private static final long serialVersionUID = 1L;

	public EnableRecorderadmin(AuditUserMetadata user) {
		super(user);
	}
}
