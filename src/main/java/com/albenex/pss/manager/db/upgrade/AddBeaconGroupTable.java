/*
 * Upgrade step with no column defaults whose only change is declaring beacon_group as an added
 * schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddBeaconGroupTable extends SimpleUpgrader {
    public AddBeaconGroupTable() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("beacon_group");
    }
}
