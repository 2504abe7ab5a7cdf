/*
 * Upgrade step whose only change is naming video_file_property as a newly added schema object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddVideoFileProperties extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("video_file_property");
    }
}
