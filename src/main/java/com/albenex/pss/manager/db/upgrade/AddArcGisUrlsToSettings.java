/*
 * Adds arc_gis_tile_server_url and arc_gis_server_url to settings through SimpleUpgrader, both
 * defaulting to an empty SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddArcGisUrlsToSettings extends SimpleUpgrader {

   public AddArcGisUrlsToSettings() {
      super(new DefaultValueSet.DefaultValueEntry("settings","arc_gis_tile_server_url","''"),
            new DefaultValueSet.DefaultValueEntry("settings","arc_gis_server_url","''"));
   }

}
