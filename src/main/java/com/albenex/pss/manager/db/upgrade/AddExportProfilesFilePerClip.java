/*
 * Upgrade step that gives export_profile file_per_clip a default of NOT_APPLICABLE, then sets
 * evidence export profiles to NO.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddExportProfilesFilePerClip extends SimpleUpgrader {

    public AddExportProfilesFilePerClip() {
        super(
            new DefaultValueSet.DefaultValueEntry("export_profile", "file_per_clip", 
                ExportProfile.OptionalExportBool.NOT_APPLICABLE.ordinal()));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Runs after the superclass step. A profile whose type is the EVIDENCE_EXPORT ordinal gets
        // the NO ordinal; this update leaves every other profile unchanged.
        sql.addExecute("update export_profile set file_per_clip = " + ExportProfile.OptionalExportBool.NO.ordinal() + 
            " where type = " + ExportProfileType.EVIDENCE_EXPORT.ordinal());
    }
}
