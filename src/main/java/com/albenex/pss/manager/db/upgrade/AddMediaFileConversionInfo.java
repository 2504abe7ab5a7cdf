/*
 * Schema upgrade giving import_media_file.conversion_info a default of the quoted SQL literal '{}'
 * rather than null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddMediaFileConversionInfo extends SimpleUpgrader {
    public AddMediaFileConversionInfo() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_media_file", "conversion_info", "'{}'")
        );
    }
}
