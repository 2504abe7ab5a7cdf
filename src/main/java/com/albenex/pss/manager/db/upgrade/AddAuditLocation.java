/*
 * Adds audit_location_id to audit_log with a null default and declares audit_location as a new
 * object. It also lists audit_log as reconstrained, since the new column is added to it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuditLocation extends SimpleUpgrader {

   public AddAuditLocation() {
      super(new DefaultValueSet.DefaultValueEntry("audit_log","audit_location_id",null));
   }

   @Override
   public String[] getNamesOfReconstrainedTables() {
      return namesOfReconstrainedTables("audit_log");
   }

   @Override
   public String[] getNamesOfAddedObjects() {
      return namesOfAddedObjects("audit_location");
   }

}
