/*
 * Adds auto_delete_audit_logs (default false) and keep_audit_logs_for_secs to settings. The
 * 157680000-second default is 1825 days, or five 365-day years.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAuditLogDeletionPolicy extends SimpleUpgrader {

   public AddAuditLogDeletionPolicy() {
      super(new DefaultValueSet.DefaultValueEntry("settings",  "auto_delete_audit_logs",  false),
            new DefaultValueSet.DefaultValueEntry("settings",  "keep_audit_logs_for_secs",157680000L));
   }

}
