/*
 * Fills null creation_time values in video_file_share and incident_share with one fixed timestamp
 * before the superclass pre-upgrade work, so that the column can become non-null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MakeShareDetailsColumnNonNull extends AbstractUpgrader {

    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Each update is guarded by the old schema. If a table or its creation_time column is
        // absent there, its statement is skipped, so no update names something the old database
        // lacks.
        final Table vfShareTable = oldSchema.getTables().get("video_file_share");
        final Table incidentShareTable = oldSchema.getTables().get("incident_share");

        if (vfShareTable != null && (vfShareTable.findColumn("creation_time") != null)) {
            sql.addExecute("update video_file_share set creation_time = '2000-01-01' where creation_time is null" );
        }

        if (incidentShareTable != null && (incidentShareTable.findColumn("creation_time") != null)) {
            sql.addExecute("update incident_share set creation_time = '2000-01-01' where creation_time is null" );
        }

        super.doPreUpgradeOperations(sql);
    }
}
