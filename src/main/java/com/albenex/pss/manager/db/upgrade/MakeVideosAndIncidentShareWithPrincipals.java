/*
 * Registers incident_share and video_file_share as the tables whose constraints this upgrade step
 * changes.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class MakeVideosAndIncidentShareWithPrincipals extends AbstractUpgrader {

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("incident_share", "video_file_share");
	}
}
