/*
 * Schema upgrade that gives SimpleUpgrader one default entry: audit_log.machine_name gets
 * 'unknown', written with its quotes as an SQL literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMachineNameToAuditEntry extends SimpleUpgrader {

    public AddMachineNameToAuditEntry() {
        super(
                new DefaultValueSet.DefaultValueEntry("audit_log", "machine_name", "'unknown'")
        );
    }

}
