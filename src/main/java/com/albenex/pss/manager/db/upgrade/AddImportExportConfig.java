/*
 * Seeds settings.import_export_config with ImportExportConfig.getDefault() serialized to JSON by
 * Gson and wrapped by SqlUtil.sqlString. The value is built when the upgrader is constructed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddImportExportConfig extends SimpleUpgrader {
    public AddImportExportConfig() {
        super(new DefaultValueEntry("settings", "import_export_config", SqlUtil.sqlString(new Gson().toJson(ImportExportConfig.getDefault()))));
    }
}
