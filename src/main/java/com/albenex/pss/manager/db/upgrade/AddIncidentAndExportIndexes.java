/*
 * Marks export_job, vds_site_export, incident_video_clip and incident_video_clip_file as tables
 * whose indexes are rebuilt.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddIncidentAndExportIndexes extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("export_job", "vds_site_export", "incident_video_clip", "incident_video_clip_file");
    }
}
