/*
 * Schema upgrader that registers a default for settings.image_analysis_settings. The value is a
 * fresh ImageAnalysisSettings serialized to JSON by Gson and then passed through
 * SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddImageAnalysisSettings extends SimpleUpgrader {

	public AddImageAnalysisSettings() {
		// The JSON is built once, when the upgrader is constructed.
		super(new DefaultValueSet.DefaultValueEntry("settings", "image_analysis_settings", SqlUtil.sqlString(new Gson().toJson(new ImageAnalysisSettings()))));
	}

}
