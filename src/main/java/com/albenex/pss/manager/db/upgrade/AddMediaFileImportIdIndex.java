/*
 * Schema upgrade with no default entries; it only names import_media_file as a reindexed table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddMediaFileImportIdIndex extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("import_media_file");
    }
}
