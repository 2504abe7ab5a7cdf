/*
 * Seeds settings.grid_master_settings with GridCoreSettings.getDefault(true) serialized to JSON by
 * Gson and wrapped by SqlUtil.sqlString. The value is built when the upgrader is constructed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddGridMasterSettings extends SimpleUpgrader {
    public AddGridMasterSettings() {
        super(new DefaultValueEntry("settings", "grid_master_settings", SqlUtil.sqlString(new Gson().toJson(GridCoreSettings.getDefault(true)))));
    }
}
