/*
 * Upgrade step that sets no defaults and only lists four tables for reindexing:
 * incident_video_clip, incident_video_file_removal, video_edge_nvr_file and video_file.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVideoFileDeletionPolicyIndexes extends AbstractUpgrader {
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables( "incident_video_clip", "incident_video_file_removal", "video_edge_nvr_file", "video_file" );
    }
}
