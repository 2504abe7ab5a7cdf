/*
 * Upgrade step that sets defaults for five export_profile columns: converted_footage gets the YES
 * ordinal, include_commit_file gets true, and the three template columns get JSON text.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileTemplates extends SimpleUpgrader {
    public AddExportProfileTemplates() {
        // String defaults carry their own single quotes because they go into SQL as literals. The
        // metadata template default turns filename templating off and the metadata file on, with
        // every template empty.
        super(
            new DefaultValueSet.DefaultValueEntry("export_profile", "converted_footage",
                ExportProfile.OptionalExportBool.YES.ordinal()),
            new DefaultValueSet.DefaultValueEntry("export_profile", "export_metadata_template",
                "'{\"useTemplateForFilename\":false,\"filenameTemplate\":\"\",\"addMetadataFile\":true,\"metadataFilenameTemplate\":\"\",\"metadataContentTemplate\":\"\"}'"),
            new DefaultValueSet.DefaultValueEntry("export_profile", "include_commit_file", true),
            new DefaultValueSet.DefaultValueEntry("export_profile", "original_footage_template", "'{}'"),
            new DefaultValueSet.DefaultValueEntry("export_profile", "converted_footage_template", "'{}'")
        );
    }
}
