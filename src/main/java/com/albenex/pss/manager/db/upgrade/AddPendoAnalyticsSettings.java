/*
 * Schema upgrader that registers a default for settings.pendo_analytics_settings: a new
 * PendoAnalyticsSettings serialized to JSON by Gson and passed through SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.PendoAnalyticsSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddPendoAnalyticsSettings extends SimpleUpgrader {

	public AddPendoAnalyticsSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "pendo_analytics_settings", SqlUtil.sqlString(new Gson().toJson(new PendoAnalyticsSettings()))));
	}

}
