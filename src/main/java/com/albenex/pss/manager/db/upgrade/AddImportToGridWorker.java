/*
 * Supplies three grid_worker defaults: importer is false, and both import_probe_runners and
 * import_pipe_runners are 0, passed as Long values.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddImportToGridWorker extends SimpleUpgrader {
    public AddImportToGridWorker() {
        super(new DefaultValueEntry("grid_worker", "importer", false),
                new DefaultValueEntry("grid_worker", "import_probe_runners", 0L),
                new DefaultValueEntry("grid_worker", "import_pipe_runners", 0L));
    }
}
