/*
 * Adds download_protocol to settings defaulting to the ordinal of DownloadProtocol.HTTP;
 * reordering that enum's constants would change what stored values mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingsDownloadProtocol extends SimpleUpgrader {

	public AddSettingsDownloadProtocol() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "download_protocol", DownloadProtocol.HTTP.ordinal()));
	}
}
