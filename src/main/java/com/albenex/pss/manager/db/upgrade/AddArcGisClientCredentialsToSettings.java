/*
 * Adds three credential columns to settings: arc_gis_auth_url, arc_gis_client_id and
 * arc_gis_client_secret. Each defaults to an empty SQL string literal on existing rows.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddArcGisClientCredentialsToSettings extends SimpleUpgrader {

   public AddArcGisClientCredentialsToSettings() {
      super(new DefaultValueSet.DefaultValueEntry("settings","arc_gis_auth_url","''"),
            new DefaultValueSet.DefaultValueEntry("settings","arc_gis_client_id","''"),
            new DefaultValueSet.DefaultValueEntry("settings","arc_gis_client_secret","''"));
   }

}
