/*
 * Adds vds_replicate_audit_logs_deletion_policies to settings with a default of false, and
 * audit_logs_deletion_policy_hash to configuration with a default of an empty SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuditLogsVdsDeletionPolicyAndHash extends SimpleUpgrader {

   public AddAuditLogsVdsDeletionPolicyAndHash() {
      super(new DefaultValueSet.DefaultValueEntry("settings",     "vds_replicate_audit_logs_deletion_policies", false),
            new DefaultValueSet.DefaultValueEntry("configuration","audit_logs_deletion_policy_hash",            "''"));
   }

}
