/*
 * Schema upgrade giving import_media_file.antivirus_result the default NO_ANTIVIRUS, stored by
 * enum ordinal, so reordering ImportMediaFile.AntivirusResult constants would change what stored
 * values mean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMediaFileAntivirusResult extends SimpleUpgrader {
    public AddMediaFileAntivirusResult() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_media_file", "antivirus_result", ImportMediaFile.AntivirusResult.NO_ANTIVIRUS.ordinal())
        );
    }
}
