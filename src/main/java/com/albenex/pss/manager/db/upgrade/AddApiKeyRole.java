/*
 * Adds pss_group_id to api_key with a null default, and reports api_key to the SimpleUpgrader base
 * as a reconstrained table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddApiKeyRole extends SimpleUpgrader {

   public AddApiKeyRole() {
      super(new DefaultValueSet.DefaultValueEntry("api_key", "pss_group_id", null));
   }

   @Override
   public String[] getNamesOfReconstrainedTables() {
      return namesOfReconstrainedTables("api_key");
   }

}
