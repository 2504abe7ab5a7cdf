/*
 * Supplies SimpleUpgrader with one default entry, for settings.companion_app_settings, built from
 * the default MobileAppSettings serialized with toJson.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.MobileAppSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;

public class AddCompanionAppSettings extends SimpleUpgrader
{
    public AddCompanionAppSettings()
    {
        // The JSON text is passed through SqlUtil.sqlString before it goes into the entry, and it
        // is rebuilt on each constructor call.
        super(
            new DefaultValueSet.DefaultValueEntry("settings","companion_app_settings", SqlUtil.sqlString(MobileAppSettings.getDefault().toJson()))
        );
    }
}
