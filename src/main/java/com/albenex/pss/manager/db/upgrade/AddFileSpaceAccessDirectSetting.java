/*
 * Upgrade step that defaults settings file_space_access_direct to true and does no other upgrade
 * work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFileSpaceAccessDirectSetting extends SimpleUpgrader {


    public AddFileSpaceAccessDirectSetting() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "file_space_access_direct", true));
    }

}
