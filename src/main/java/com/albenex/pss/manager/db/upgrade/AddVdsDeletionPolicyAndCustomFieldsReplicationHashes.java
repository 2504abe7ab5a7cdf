/*
 * Upgrade step adding four hash columns to configuration: one for custom fields and one each for
 * the footage, reports and exports deletion policies.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsDeletionPolicyAndCustomFieldsReplicationHashes extends SimpleUpgrader {
    public AddVdsDeletionPolicyAndCustomFieldsReplicationHashes() {
        // Each default is "''", already written as a quoted SQL string literal, so these columns
        // start as empty text rather than null.
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "configuration",
                        "custom_fields_hash",
                        "''"
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "configuration",
                        "footage_deletion_policy_hash",
                        "''"
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "configuration",
                        "reports_deletion_policy_hash",
                        "''"
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "configuration",
                        "exports_deletion_policy_hash",
                        "''"
                )
        );
    }

}
