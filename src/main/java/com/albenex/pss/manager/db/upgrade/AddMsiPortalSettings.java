/*
 * Schema upgrader that registers a default for settings.msi_portal_settings: a new
 * MsiPortalSettings serialized to JSON by Gson and passed through SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.MsiPortalSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddMsiPortalSettings extends SimpleUpgrader {

	public AddMsiPortalSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "msi_portal_settings", SqlUtil.sqlString(new Gson().toJson(new MsiPortalSettings()))));
	}

}
