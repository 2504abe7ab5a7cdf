/*
 * Adds three incident columns with defaults: control_state is LOCAL, sync_state is SYNCED, and
 * source_basestation_id is null. The incident table is both restructured and reconstrained. After
 * the restructure, two updates correct the defaults using basestation data, and the superclass
 * step runs last. Both state values are enum ordinals, so reordering IncidentControlState or
 * IncidentSyncState changes what stored numbers mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddIncidentControlStates extends SimpleUpgrader {
    public AddIncidentControlStates() {
        super(new DefaultValueEntry("incident", "control_state", IncidentControlState.LOCAL.ordinal()),
                new DefaultValueEntry("incident", "sync_state", IncidentSyncState.SYNCED.ordinal()),
                new DefaultValueEntry("incident", "source_basestation_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("incident");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("incident");
    }

    @Override
    public String getRenamedColumnName(Table tableBeingUpgraded, Column columnBeingUpgraded) {
        // The committed column gets null instead of the superclass's answer during the incident
        // restructure.
        if (columnBeingUpgraded.namesMatch(tableBeingUpgraded, "incident", "committed")) {
            return null;
        }
        return super.getRenamedColumnName(tableBeingUpgraded, columnBeingUpgraded);
    }

    @Override
    public void doPostUpgradeOperations(Sql theSqlHelper) throws SQLException {
        // mark any incidents that belong to a non-local basestation as site controlled
        theSqlHelper.addExecute("update incident " + " set control_state = " + IncidentControlState.SITE.ordinal()
                + " where exists (select id from basestation where id = basestation_id and is_local " + D.isFalse() + ")");

        // for incidents owned by a site account's basestation, set the source basestation_id to that basestation_id
        theSqlHelper.addExecute("update incident " + " set source_basestation_id = incident.basestation_id "
                + " where exists (select basestation_id from vds_site_account source where incident.basestation_id = basestation_id) ");
        // This runs after both updates, which replace the LOCAL and null defaults on matching rows
        // only; rows that match neither update keep those defaults.
        super.doPostUpgradeOperations(theSqlHelper);
    }
}
