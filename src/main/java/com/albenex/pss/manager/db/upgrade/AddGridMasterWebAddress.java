/*
 * Gives grid_master.web_address the quoted SQL literal '' as its default, an empty string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGridMasterWebAddress extends SimpleUpgrader {
    public AddGridMasterWebAddress() {
        super(new DefaultValueEntry("grid_master", "web_address", "''"));
    }
}
