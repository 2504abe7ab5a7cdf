package com.albenex.pss.manager.logic.vma;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;

/**
 * Entry point into the VMA security area: device certificate enrolment and verification.
 */
public class VmaLogic {

	private final Logic logic;

	public VmaLogic(Logic logic) {
		this.logic = logic;
	}

	/**
	 * A read-only adaptor over the VMA security configuration as the settings hold it now.
	 */
	public VmaConfigurationAdaptor getConfigurationAdaptor() {
		return new VmaConfigurationAdaptor(logic.settingsLogic().getSettings().getVmaSecurityConfig());
	}

	/**
	 * An updater that changes the VMA security configuration live, audited under the session.
	 */
	public VmaConfigurationUpdater getConfigurationUpdater(AuditSession auditSession) {
		return new VmaConfigurationUpdater(logic.settingsLogic(), auditSession);
	}
}
