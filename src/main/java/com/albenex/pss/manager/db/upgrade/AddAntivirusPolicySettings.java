/*
 * Adds antivirus_policy_settings to settings. Its default is the default AntivirusPolicySettings
 * serialised to JSON with Gson, then quoted as an SQL string literal by SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AntivirusPolicySettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddAntivirusPolicySettings extends SimpleUpgrader {

   public AddAntivirusPolicySettings() {
      super(new DefaultValueSet.DefaultValueEntry("settings", "antivirus_policy_settings", SqlUtil.sqlString(new Gson().toJson(AntivirusPolicySettings.getDefault("https://api.metadefender.com/v4/")))));
   }

}
