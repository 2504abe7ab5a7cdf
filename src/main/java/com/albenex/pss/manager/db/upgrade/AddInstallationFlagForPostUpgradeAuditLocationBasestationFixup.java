/*
 * Adds an audit_log_audit_location_basestation_last_processed_id column to installation_flags with
 * default 0. After the schema change it sets the column from the current audit_log ids.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddInstallationFlagForPostUpgradeAuditLocationBasestationFixup extends SimpleUpgrader {
  public AddInstallationFlagForPostUpgradeAuditLocationBasestationFixup() {
    super(new DefaultValueSet.DefaultValueEntry(
        "installation_flags",
        "audit_log_audit_location_basestation_last_processed_id",
        "0"
    ));
  }

  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // The value is one past the highest audit_log id, so only rows with higher ids lie beyond it,
    // e.g. max 41 gives 42. COALESCE yields 0 when audit_log is empty.
    sql.addExecute(
        "update installation_flags " +
        "set audit_log_audit_location_basestation_last_processed_id = " +
        "COALESCE( (select 1+max(id) from audit_log), 0 )");
    super.doPostUpgradeOperations(sql);
  }

}
