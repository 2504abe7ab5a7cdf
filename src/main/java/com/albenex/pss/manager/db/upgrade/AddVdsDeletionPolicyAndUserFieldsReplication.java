/*
 * Upgrade step adding four VDS replication switches to settings, covering video, report and export
 * deletion policies plus user-defined fields.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsDeletionPolicyAndUserFieldsReplication extends SimpleUpgrader {
    public AddVdsDeletionPolicyAndUserFieldsReplication() {
        // Every switch defaults to false, so after the upgrade none of these is replicated until
        // the setting is changed; each entry names its own settings column.
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_replicate_video_deletion_policies",
                        false
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_replicate_report_deletion_policies",
                        false
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_replicate_export_deletion_policies",
                        false
                ),
                new DefaultValueSet.DefaultValueEntry(
                        "settings",
                        "vds_replicate_user_defined_fields",
                        false
                )
        );
    }

}
