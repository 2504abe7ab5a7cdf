/*
 * Schema upgrade that reconstrains incident_saved_search after turning null category values into
 * empty strings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddNonNullCategoryIncidentSavedSearch extends SimpleUpgrader {

    public AddNonNullCategoryIncidentSavedSearch() {
        super();
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("incident_saved_search");
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Must be queued before super.doPreUpgradeOperations, so rows with a null category already
        // hold '' when the reconstraint is applied.
        sql.addExecute("update incident_saved_search set category = '' where category is null");
        super.doPreUpgradeOperations(sql);
    }

}
