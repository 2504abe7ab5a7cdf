/*
 * Upgrade step that gives settings a default for user_import_settings:
 * UserImportSettings.getDefault() serialized to JSON with Gson, then passed through
 * SqlUtil.sqlString so the JSON is handed over as SQL string text.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.UserImportSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddUserImportSettings extends SimpleUpgrader {
    public AddUserImportSettings() {
        super(new DefaultValueSet.DefaultValueEntry(
                "settings",
                "user_import_settings",
                SqlUtil.sqlString(new Gson().toJson(
                        UserImportSettings.getDefault()
                ))
        ));
    }
}
