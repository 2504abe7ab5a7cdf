/*
 * Adds import_job.profile_name with an empty-string default, then runs two updates after the
 * superclass step. First, each job still holding a profile_id copies that profile's name. Second,
 * jobs in the listed states lose their profile_id. The order matters: names are captured before
 * the link is cleared, so detached jobs keep the name. State values are enum ordinals, so
 * reordering ImportJobState would change which rows match.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddImportJobProfileName extends SimpleUpgrader {
    public AddImportJobProfileName() {
        super(new DefaultValueEntry("import_job", "profile_name", "''"));
    }

    @Override
    public void doPostUpgradeOperations(Sql theSqlHelper) throws SQLException {
        // The superclass step runs first, and the update below matches rows whose profile_name is
        // still the '' default.
        super.doPostUpgradeOperations(theSqlHelper);

        // populate profile_name wherever profile_id is set
        theSqlHelper.addExecute(
                "update import_job set profile_name = (select name from import_profile where id = profile_id) "
                + "where profile_name = '' and profile_id is not null");

        // detach jobs in a terminal state (COMPLETED, CANCELLED or DELETED) from their profile
        theSqlHelper.addExecute(
                "update import_job set profile_id = NULL where state in ( " + ImportJob.ImportJobState.COMPLETED.ordinal() + ", " + ImportJob.ImportJobState.CANCELLED.ordinal() + ", " + ImportJob.ImportJobState.DELETED.ordinal() + " )");
    }
}
