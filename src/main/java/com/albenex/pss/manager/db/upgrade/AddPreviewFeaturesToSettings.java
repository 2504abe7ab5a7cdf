/*
 * Builds the settings entry preview_feature_settings from PreviewFeatureSettings.getDefault(),
 * serialized to JSON with Gson and passed through SqlUtil.sqlString before it reaches the base
 * upgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddPreviewFeaturesToSettings extends SimpleUpgrader {

	public AddPreviewFeaturesToSettings() {
		// The JSON text is produced once, when this upgrader is constructed.
		super(
			new DefaultValueSet.DefaultValueEntry(
				"settings",
				"preview_feature_settings",
				SqlUtil.sqlString(new Gson().toJson(PreviewFeatureSettings.getDefault()))
			)
		);
	}
}
