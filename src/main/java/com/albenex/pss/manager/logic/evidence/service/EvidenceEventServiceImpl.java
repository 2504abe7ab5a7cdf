package com.albenex.pss.manager.logic.evidence.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;

/**
 * The event-based (version 0) evidence service: the same reads as {@link EvidenceServiceImpl},
 * below the agency's events resources.
 */
public class EvidenceEventServiceImpl extends EvidenceServiceImpl {

	public EvidenceEventServiceImpl(CCVaultHttpClient client, String agencyId, boolean debug) {
		super(client, agencyId, debug);
	}

	@Override
	protected String basePath() {
		return super.basePath() + "events/";
	}
}
