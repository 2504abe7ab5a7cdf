/*
 * Asks only for the audit_log table's indexes to be rebuilt; no columns or data change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddTimestampToAuditLogDeviceIndex extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("audit_log");
    }
}
