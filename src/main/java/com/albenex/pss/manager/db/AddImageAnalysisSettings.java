/*
 * Schema upgrade step that gives its superclass one default-value entry. The entry pairs
 * "settings" and "image_analysis_settings" with a default ImageAnalysisSettings serialized to
 * JSON.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.ImageAnalysisSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddImageAnalysisSettings extends SimpleUpgrader {

    public AddImageAnalysisSettings() {
        // The JSON is passed through SqlUtil.sqlString before it becomes the entry's value.
        super(new DefaultValueSet.DefaultValueEntry(
                "settings",
                "image_analysis_settings",
                SqlUtil.sqlString(new Gson().toJson(new ImageAnalysisSettings()))
        ));
    }
}
