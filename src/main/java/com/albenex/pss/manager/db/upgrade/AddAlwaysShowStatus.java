/*
 * Adds always_show_status to recorder_profile through SimpleUpgrader, with existing rows
 * defaulting to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAlwaysShowStatus extends SimpleUpgrader {

   public AddAlwaysShowStatus() {
      super(new DefaultValueSet.DefaultValueEntry("recorder_profile","always_show_status",false));
   }

}
