/*
 * Declares grid_worker as an added object and supplies no default value entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGridWorker extends SimpleUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("grid_worker");
    }
}
