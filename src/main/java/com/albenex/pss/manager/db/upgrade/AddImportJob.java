/*
 * Declares import_job and import_media_file as added objects, with no default value entries or SQL
 * steps.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddImportJob extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("import_job", "import_media_file");
    }
}
