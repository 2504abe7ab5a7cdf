/*
 * Adds auto_incident_creation_settings to settings. Its default is
 * AutoIncidentCreationSettings.getDefault() serialised to JSON with Gson, then quoted as an SQL
 * string literal by SqlUtil.sqlString.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AutoIncidentCreationSettings;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddAutoIncidentCreationSettings extends SimpleUpgrader {

   public AddAutoIncidentCreationSettings(){
      super( new DefaultValueSet.DefaultValueEntry( "settings", "auto_incident_creation_settings", SqlUtil.sqlString( new Gson().toJson( AutoIncidentCreationSettings.getDefault() ) ) ) );
   }
}
