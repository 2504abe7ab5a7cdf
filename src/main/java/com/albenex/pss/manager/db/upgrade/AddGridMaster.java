/*
 * Declares grid_master and grid_worker_master_affinity as added objects and grid_worker as
 * restructured. It also gives grid_worker's use_affinity column a default of false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddGridMaster extends SimpleUpgrader {
    public AddGridMaster() {
        super(new DefaultValueEntry("grid_worker", "use_affinity", false));
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("grid_master", "grid_worker_master_affinity");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("grid_worker");
    }
}
