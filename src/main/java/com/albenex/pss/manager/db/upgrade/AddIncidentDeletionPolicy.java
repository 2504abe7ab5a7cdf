/*
 * Adds an incident deletion policy hash column to configuration and two boolean settings columns,
 * each with a default. It then seeds the incident replication flag from the video one.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddIncidentDeletionPolicy extends SimpleUpgrader {
    public AddIncidentDeletionPolicy() {
        super(
                new DefaultValueSet.DefaultValueEntry("configuration", "incidents_deletion_policy_hash", "''"),
                new DefaultValueSet.DefaultValueEntry("settings", "auto_delete_incidents", false),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_replicate_incident_deletion_policies", false)
        );
    }


    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Runs after the superclass step, so the column added with false is overwritten in every
        // settings row by that row's vds_replicate_video_deletion_policies value.
        sql.addExecute("update settings set vds_replicate_incident_deletion_policies = vds_replicate_video_deletion_policies");
    }
}
