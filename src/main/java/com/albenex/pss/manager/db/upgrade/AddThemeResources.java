/*
 * Registers only the new theme_resource object; the constructor passes no default value entries to
 * the parent.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddThemeResources extends SimpleUpgrader {

    public AddThemeResources() {
        super();
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("theme_resource");
    }
}
