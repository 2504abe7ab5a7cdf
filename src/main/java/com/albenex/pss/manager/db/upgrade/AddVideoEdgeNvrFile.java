/*
 * Upgrade step with no default values whose only change is naming video_edge_nvr_file as an added
 * schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoEdgeNvrFile extends SimpleUpgrader {
    public AddVideoEdgeNvrFile() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("video_edge_nvr_file");
    }
}
