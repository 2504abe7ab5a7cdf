/*
 * Upgrade step that gives export_job_segment annotation_config a null default and does no other
 * upgrade work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportSegmentAnnotationConfig extends SimpleUpgrader {


    public AddExportSegmentAnnotationConfig() {
        super(new DefaultValueSet.DefaultValueEntry("export_job_segment", "annotation_config", null));
    }

}
