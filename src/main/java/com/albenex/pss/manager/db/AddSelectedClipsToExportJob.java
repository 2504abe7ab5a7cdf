/*
 * Registers export_job.selected_clip_ids with the SimpleUpgrader base, passing null as its default
 * value.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSelectedClipsToExportJob extends SimpleUpgrader {

    public AddSelectedClipsToExportJob() {
        super(new DefaultValueSet.DefaultValueEntry("export_job", "selected_clip_ids", null));
    }
}
