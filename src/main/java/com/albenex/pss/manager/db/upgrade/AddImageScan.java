/*
 * Upgrade step with no column defaults whose only change is declaring image_scan as an added
 * schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddImageScan extends SimpleUpgrader {
    public AddImageScan() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("image_scan");
    }
}
