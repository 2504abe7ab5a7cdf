/*
 * Declares import_profile as an added object, with no default value entries or SQL steps.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddImportProfile extends SimpleUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("import_profile");
    }
}
