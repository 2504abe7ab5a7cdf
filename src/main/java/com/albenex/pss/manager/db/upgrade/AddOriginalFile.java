/*
 * Schema upgrade that adds the original_file object and an import_media_file.original_file_id
 * column with a null default, and names import_media_file as reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOriginalFile extends SimpleUpgrader {

    public AddOriginalFile() {
        super(
                new DefaultValueSet.DefaultValueEntry("import_media_file", "original_file_id", null)
        );
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("original_file");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("import_media_file");
    }
}
