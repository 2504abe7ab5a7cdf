/*
 * Schema upgrade that reconstrains incident_saved_search after setting null permission_group
 * values to the ordinal of CustomField.FieldPermGroup.PUBLIC.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddNonNullPermissionGroupIncidentSavedSearch extends SimpleUpgrader {

    public AddNonNullPermissionGroupIncidentSavedSearch() {
        super();
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("incident_saved_search");
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // The value is stored as an enum ordinal, so reordering FieldPermGroup would change which
        // group these backfilled rows name.
        CustomField.FieldPermGroup default_value = CustomField.FieldPermGroup.PUBLIC;
        sql.addExecute("update incident_saved_search set permission_group = " + default_value.ordinal() + " where permission_group is null");
        // The base pre-upgrade step runs only after the backfill is queued, so the reconstraint
        // never sees a null permission_group.
        super.doPreUpgradeOperations(sql);
    }

}
