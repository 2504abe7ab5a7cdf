/*
 * Upgrade step that sets defaults for two export_profile columns: overwrite_existing_files gets
 * false, and metadata_level gets the ordinal of PARENT_AND_CHILDREN, so that column stores an enum
 * position.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileFlags extends SimpleUpgrader {
    public AddExportProfileFlags() {
        super(
            new DefaultValueSet.DefaultValueEntry("export_profile", "overwrite_existing_files", false),
            new DefaultValueSet.DefaultValueEntry("export_profile", "metadata_level", 
                ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN.ordinal())
        );
    }
}
