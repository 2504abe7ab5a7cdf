/*
 * Sets the default for video_file download_dc_id to null and names video_file as a reconstrained
 * table, so its constraints are handled too.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDownloadDcToVideoFile extends SimpleUpgrader {
	public AddDownloadDcToVideoFile() {
		super(new DefaultValueSet.DefaultValueEntry("video_file", "download_dc_id", null));
	}

	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("video_file");
	}
}
