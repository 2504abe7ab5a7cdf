/*
 * Adds audit_log_client_name_last_processed_id to installation_flags with a default of 0. After
 * the base post steps, it sets that column to one past the highest audit_log id.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddAuditLogClientNamePurge extends SimpleUpgrader {

   public AddAuditLogClientNamePurge() {
      super(new DefaultValueSet.DefaultValueEntry("installation_flags","audit_log_client_name_last_processed_id","0"));
   }

   @Override
   public void doPostUpgradeOperations( Sql sql ) throws SQLException {
      super.doPostUpgradeOperations( sql );
      // COALESCE turns an empty audit_log into 0; with ids up to 41, the value becomes 42.
      sql.addExecute("update installation_flags set audit_log_client_name_last_processed_id = "+
                     "COALESCE( (select 1+max(id) from audit_log), 0 )");
   }
}
