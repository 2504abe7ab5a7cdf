/*
 * Registers settings.preview_feature_settings with a default made by serialising
 * PreviewFeatureSettings.getDefault() to JSON with Gson and passing it through SqlUtil.sqlString,
 * computed when the upgrader is constructed.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.PreviewFeatureSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddPreviewFeaturesToSettings extends SimpleUpgrader {

    public AddPreviewFeaturesToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "preview_feature_settings", SqlUtil.sqlString(new Gson().toJson(PreviewFeatureSettings.getDefault()))));
    }
}
